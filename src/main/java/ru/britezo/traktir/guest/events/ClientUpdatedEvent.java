package ru.britezo.traktir.guest.events;

/*
    Произошло изменение информации по клиенту
 */
public class ClientUpdatedEvent {
}
