/*
 * Opens MainWindow on a real JavaFX Stage against the local server, which serves mod versions
 * 1.0.0 and 1.1.0, with settings saved beforehand into a temporary home. Tests act through fx,
 * which runs a callable on the FX thread and waits for its result, and waitFor, which repeats a
 * check there until it holds. All tests share one stage and run by @Order, not by source order.
 * Test 2 launches the game once, and the language switch (4) runs before the window-size test (5).
 */
package com.talvovia.ui;

import com.talvovia.StandIns;
import com.talvovia.util.LauncherSettings;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The window as Main opens it, on a real Stage (under Xvfb), against the stand-in server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest {
    private static Path gameDir;
    private static Stage stage;

    @BeforeAll
    static void start() throws Exception {
        Path home = StandIns.isolateHome();
        Path data = StandIns.data();
        StandIns.jar(data.resolve("mods/1.0.0/sodium-1.0.jar"), "sodium");
        StandIns.jar(data.resolve("mods/1.1.0/sodium-1.1.jar"), "sodium 1.1");
        StandIns.start(data);
        // The game folder sits inside the temporary home.
        gameDir = Files.createDirectories(home.resolve("game"));
        // Settings are saved before the window opens, so the window starts with this game folder,
        // this Java and Russian.
        LauncherSettings settings = new LauncherSettings();
        settings.setGameDirectory(gameDir.toString());
        settings.setJavaPath(StandIns.JAVA21.toString());
        settings.setLanguage("ru");
        // The FX toolkit can be started only once per JVM, so this happens once for the whole
        // class.
        Platform.startup(() -> { });
        stage = fx(() -> {
            Stage s = new Stage();
            new MainWindow().show(s);
            return s;
        });
    }

    @Test
    @Order(1)
    void startOpensTheStyledWindowWithSidebarPlayTabAndVersionList() throws Exception {
        assertTrue(stage.isShowing());
        assertEquals("TalvoVia", stage.getTitle());
        assertTrue(stage.getScene().getStylesheets().get(0).endsWith("launcher.css"));
        Parent root = stage.getScene().getRoot();
        assertTrue(root.getStyleClass().contains("launcher-shell"));
        for (String style : List.of(".launcher-sidebar", ".brand-icon-frame", ".nickname-field", ".launch-button")) {
            assertTrue(root.lookup(style) != null, style);
        }
        for (String text : List.of("Играть", "Настройки", "О лаунчере", "НИКНЕЙМ", "ОПЕРАТИВНАЯ ПАМЯТЬ", "СЕРВЕР")) {
            assertTrue(label(text).isPresent(), text);
        }
        // The version list fills in after the server answers, so it is polled rather than read
        // once.
        waitFor(() -> versionCombo().getItems().equals(List.of("1.0.0", "1.1.0")));
    }

    @Test
    @Order(2)
    void badNicknamesAreRefusedAndAGoodOneLaunchesTheGameUntilItClosesWithTheLanguageLocked() throws Exception {
        TextField nick = (TextField) stage.getScene().getRoot().lookup(".nickname-field");
        Button launch = (Button) stage.getScene().getRoot().lookup(".launch-button");
        // Each pair is a nickname and its expected message: empty, too short (2 below the minimum
        // of 3), and a hyphen, which is not an allowed character.
        for (String[] c : new String[][] {{"", "Введите ник"}, {"ab", "Ник должен быть от 3 до 16 символов"},
                {"Player-1", "Ник: только A-Z, a-z, 0-9 и _"}}) {
            fx(() -> { nick.setText(c[0]); launch.fire(); return null; });
            waitFor(() -> label(c[1]).isPresent());
        }
        // Launch and the language change happen in one FX action, so the change is tried while the
        // launch is running.
        fx(() -> {
            versionCombo().setValue("1.1.0");
            nick.setText("Player_1");
            launch.fire();
            combo(List.of("ru", "en")).setValue("en");
            return null;
        });
        // The language change is refused until the game closes, and the saved language stays "ru".
        waitFor(() -> label("Сначала завершите запуск или закройте игру.").isPresent());
        waitFor(() -> label("Игра завершена").isPresent());
        assertEquals("ru", new LauncherSettings().language());
        assertTrue(stage.isShowing());
        // A successful launch saves the nickname.
        assertEquals("Player_1", new LauncherSettings().username());
        assertTrue(Files.isRegularFile(gameDir.resolve("mods/sodium-1.1.jar")));
        assertTrue(Files.readString(gameDir.resolve("launcher_game.log")).contains("--username Player_1"));
    }

    @Test
    @Order(3)
    void aboutDialogOpens() throws Exception {
        // The button is fired without awaiting its return, and the dialog is then looked for among
        // the open windows.
        Platform.runLater(() -> button("О лаунчере").fire());
        waitFor(() -> dialog() != null);
        // The header joins LauncherConfig.APP_NAME and LAUNCHER_VERSION.
        assertEquals("TalvoVia 1.0.0", dialog().getHeaderText());
        fx(() -> { dialog().getScene().getWindow().hide(); return null; });
    }

    @Test
    @Order(5)
    void windowSizeIsRememberedForTheNextStart() throws Exception {
        fx(() -> { stage.setWidth(1000); return null; });
        // The saved size is compared as a rounded number, and width is a separate local so the
        // lambda can use it.
        waitFor(() -> stage.getScene().getWidth() == 1000);
        double width = 1000;
        waitFor(() -> new LauncherSettings().windowSize()[0] == Math.round(width));
        // A second window built from the same saved settings must open at the remembered width.
        Stage next = fx(() -> {
            Stage s = new Stage();
            new MainWindow().show(s);
            return s;
        });
        assertEquals(Math.round(width), Math.round(next.getScene().getWidth()));
        fx(() -> { next.hide(); return null; });
    }

    @Test
    @Order(4)
    void languageSwitchRebuildsTheWindowInEnglish() throws Exception {
        fx(() -> { button("Настройки").fire(); return null; });
        ComboBox<String> language = combo(List.of("ru", "en"));
        fx(() -> { language.setValue("en"); return null; });
        waitFor(() -> label("SETTINGS").isPresent() && label("Play").isPresent() && label("Memory (GB)").isPresent());
        assertEquals("en", new LauncherSettings().language());
    }

    /**
     * Returns the first open window whose root is a DialogPane with the launcher-dialog class, or
     * null when none is open.
     */
    private static DialogPane dialog() {
        for (Window w : Window.getWindows()) {
            if (w.getScene() != null && w.getScene().getRoot() instanceof DialogPane pane
                    && pane.getStyleClass().contains("launcher-dialog")) {
                return pane;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static ComboBox<String> versionCombo() {
        // The version selector is taken to be the first combo box in lookup order.
        return (ComboBox<String>) stage.getScene().getRoot().lookupAll(".combo-box").iterator().next();
    }

    @SuppressWarnings("unchecked")
    private static ComboBox<String> combo(List<String> items) {
        for (Node n : stage.getScene().getRoot().lookupAll(".combo-box")) {
            if (((ComboBox<?>) n).getItems().equals(items)) return (ComboBox<String>) n;
        }
        throw new AssertionError("no combo box with " + items);
    }

    private static Optional<Label> label(String text) {
        return stage.getScene().getRoot().lookupAll(".label").stream()
                .map(Label.class::cast).filter(l -> l.getText().equals(text)).findFirst();
    }

    /**
     * Matches buttons whose graphic contains a label with the text, as the sidebar buttons have.
     */
    private static Button button(String text) {
        for (Node n : stage.getScene().getRoot().lookupAll(".button")) {
            if (((Button) n).getGraphic() instanceof Parent g && g.lookupAll(".label").stream()
                    .anyMatch(l -> text.equals(((Label) l).getText()))) {
                return (Button) n;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Any throwable from the action completes the future exceptionally, so get rethrows it as an
     * ExecutionException. A stuck FX thread fails after 20 s.
     */
    private static <T> T fx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    /**
     * 600 tries × 100 ms gives the 60 s named in the error.
     */
    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            if (fx(condition::getAsBoolean)) return;
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met in 60 s");
    }
}
