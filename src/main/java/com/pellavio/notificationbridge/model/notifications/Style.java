package com.pellavio.notificationbridge.model.notifications;

/**
 * DEFAULT, -1, matches no case in getNewAlert, so it gets the STYLE_1 layout.
 */
public interface Style {
    int DEFAULT = -1;

    // Заголовок и текст
    int STYLE_1 = 0;
    // Имя приложения и текст вида (title: text)
    int STYLE_2 = 1;
    // Имя приложения и текст
    int STYLE_3 = 2;
    // STYLE_1 в верхнем регистре
    int STYLE_1C = 3;
    // STYLE_2 в верхнем регистре
    int STYLE_2C = 4;
    // STYLE_3 в верхнем регистре
    int STYLE_3C = 5;

}
