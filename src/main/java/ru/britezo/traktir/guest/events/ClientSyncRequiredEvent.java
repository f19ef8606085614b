package ru.britezo.traktir.guest.events;

/*
    Данные по одному или нескольким клиентам в базе данных приложения не первли
 */
public class ClientSyncRequiredEvent {
}
