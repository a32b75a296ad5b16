package com.talvovia;

import com.talvovia.ui.MainWindow;

import javafx.application.Application;
import javafx.stage.Stage;

/** Точка входа. Main не наследует Application, чтобы JavaFX работал из исполняемого jar. */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        Application.launch(App.class, args);
    }

    /** Приложение JavaFX: открывает главное окно. */
    public static class App extends Application {
        @Override
        public void start(Stage stage) {
            new MainWindow().show(stage);
        }
    }
}
