package ru.britezo.traktir.guest.events;

/*
    Произошло обновление регистрационной информации
 */
public class RegistrationUpdatedEvent {
}
