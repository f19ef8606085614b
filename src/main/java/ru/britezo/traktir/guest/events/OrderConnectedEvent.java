package ru.britezo.traktir.guest.events;

/*
    Клиент подключен к заказу
 */
public class OrderConnectedEvent {
}
