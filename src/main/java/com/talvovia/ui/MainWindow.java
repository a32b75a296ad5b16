/*
 * Builds and runs the launcher's single JavaFX window: a fixed sidebar whose two nav buttons
 * switch between a play tab and a settings tab, plus system-tray, status-line and version-list
 * handling. renderUI assembles the whole scene from mutable fields (game directory, RAM, server,
 * build version, Java path). The settings tab edits those fields and persists each change through
 * LauncherSettings at once. A launch validates the username, then runs MinecraftLauncher on its
 * own daemon thread, and its callbacks are posted back with Platform.runLater to move between
 * idle, cancel and running layouts. One single-thread scheduler serves delayed status clearing,
 * debounced window-size saves and the automatic Java search; show must be called once with the
 * primary stage.
 */
package com.talvovia.ui;

import com.talvovia.core.AutoUpdater;
import com.talvovia.core.LauncherConfig;
import com.talvovia.core.MinecraftLauncher;
import com.talvovia.core.ModUpdater;
import com.talvovia.util.I18n;
import com.talvovia.util.JavaFinder;
import com.talvovia.util.LauncherSettings;
import com.talvovia.util.RamDetector;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.transform.Scale;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * Holds all UI state in instance fields. Controls are touched on the FX thread, while the three
 * volatile flags below are also written by the launch thread.
 */
public class MainWindow {

    /**
     * Must stay the first field: instance initializers run top to bottom, and the fields after it
     * take their starting values from it.
     */
    private final LauncherSettings settings = new LauncherSettings();
    private String gameDir = settings.gameDirectory();
    private String downloadServer = settings.downloadServer();
    private String modVersion = settings.modVersion();
    /**
     * Versions already present in the game directory. The version ComboBox converter reads it to
     * add a check mark, and each version-list load replaces it with a new set on the FX thread.
     */
    private java.util.Set<String> downloadedVersions = new java.util.HashSet<>();
    private String javaPath = settings.javaPath();
    /**
     * Set and cleared on the "mc-launch" thread and read on the FX thread by the cancel, close,
     * tray-exit and language handlers. It stays null until the launch thread has created its
     * launcher, so a very early cancel click finds nothing to cancel.
     */
    private volatile MinecraftLauncher activeLauncher = null;
    /**
     * True between the game-started and game-exited callbacks. Together with launchStarting and
     * activeLauncher it decides whether launching, refreshing versions or switching language is
     * allowed.
     */
    private volatile boolean gameRunning = false;
    /**
     * True from a successful launch click until the launch thread's finally block. It is set on
     * the FX thread before the thread starts, which closes the gap before activeLauncher is
     * assigned.
     */
    private volatile boolean launchStarting = false;

    /**
     * Point at the play tab's current controls. They are null before the first render, which is
     * why the AutoUpdater callback checks for null, and they are reassigned on every rebuild.
     */
    private Label globalStatusLabel = null;
    private Button globalLaunchBtn = null;
    /**
     * The pending reset of the status line. A new status cancels it so an older timer cannot blank
     * a newer message.
     */
    private ScheduledFuture<?> statusClearFuture = null;
    /**
     * The pending debounced window-size save; see scheduleWindowSizeSave.
     */
    private ScheduledFuture<?> windowSaveFuture = null;

    /**
     * One daemon thread, so the JVM can end without stopping it and all tasks run one after
     * another. A long Java search therefore delays any status clear or size save queued behind it.
     * Both exit paths call shutdownNow on it.
     */
    private final ScheduledExecutorService scheduler =
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "status-clear");
            t.setDaemon(true);
            return t;
        });

    /**
     * Starts from the stored setting, with the detector's default and hard maximum passed to the
     * settings lookup. The RAM slider overwrites it and the launch click copies it.
     */
    private int currentRamGb = settings.ramGb(RamDetector.defaultGb(), RamDetector.hardMaxGb());

    // Общая иконка приложения. Используется в сайдбаре, окне и About.
    private Image appIcon;

    // Системный трей нужен, чтобы лаунчер можно было свернуть и вернуть обратно.
    private SystemTray systemTray;
    /**
     * Stays null when the tray is unsupported, the icon image is missing or setup fails;
     * minimizeToTray then falls back to iconifying the window.
     */
    private TrayIcon trayIcon;
    /**
     * Tracks whether trayIcon is currently added to the tray, so adding and removing each happen
     * once per hide/restore cycle.
     */
    private volatile boolean trayIconVisible = false;
    /**
     * The tab shown after a rebuild. switchTab records every change, and the language handler
     * forces it to the settings tab.
     */
    private int activeTabIndex = 0;
    /**
     * Text typed into the username field, carried across a language rebuild. buildPlayTab consumes
     * it once and clears it, so later builds fall back to the saved username.
     */
    private String draftUsername;
    /**
     * The username field of the current scene, read when a language change saves the draft.
     */
    private TextField currentNickField;

    // ── Цвета ────────────────
    private static final String C_PURPLE     = "#9258ff";
    private static final String C_PURPLE_MID = "#b18cff";
    private static final String C_GREEN      = "#4caf50";
    private static final String C_RED        = "#ff6b6b";
    private static final String C_YELLOW     = "#ffc107";

    /**
     * The language is set before any tr call, so the first render already uses the saved language.
     */
    public MainWindow() {
        I18n.setLanguage(settings.language());
    }

    /**
     * Picks one of the two literals for the current I18n language at the moment of the call. Texts
     * are fixed when a control is built, which is why a language change rebuilds the whole scene.
     */
    private String tr(String ru, String en) {
        return I18n.text(ru, en);
    }

    /**
     * Appends the localized unit; for example gb(8) gives "8 GB" in English.
     */
    private String gb(int value) {
        return value + tr(" ГБ", " GB");
    }

    /**
     * Order matters: the icon is loaded before the tray and the first render because the stage,
     * the sidebar and About use it. Implicit exit is turned off so hiding the stage into the tray
     * does not end the FX runtime.
     */
    public void show(Stage stage) {
        appIcon = loadAppIcon();
        Platform.setImplicitExit(false);
        initSystemTray(stage);
        renderUI(stage, true);
        // Size listeners fire on every step of a drag; scheduleWindowSizeSave collapses them into
        // one write.
        stage.widthProperty().addListener((obs, oldVal, newVal) -> scheduleWindowSizeSave(stage));
        stage.heightProperty().addListener((obs, oldVal, newVal) -> scheduleWindowSizeSave(stage));

        // Cancels any running launch, saves the scene size (the same measure later passed to new
        // Scene on the next start), stops the scheduler so no queued task runs, removes the tray
        // icon, then ends the FX runtime. System.exit ends the JVM even if some non-daemon thread
        // is still alive.
        stage.setOnCloseRequest(e -> {
            MinecraftLauncher l = activeLauncher;
            if (l != null) l.requestCancel();
            Scene scene = stage.getScene();
            if (scene != null) {
                settings.setWindowSize(scene.getWidth(), scene.getHeight());
            } else {
                settings.setWindowSize(stage.getWidth(), stage.getHeight());
            }
            scheduler.shutdownNow();
            removeTrayIcon();
            Platform.exit();
            System.exit(0);
        });

        stage.show();

        // UI work in this callback is posted with runLater, so it may be invoked from any thread.
        // An "info" message shows in yellow, disables the launch button and cancels the pending
        // clear, so it stays until a later message replaces it. Any other type re-evaluates the
        // launch button and shows the text for 6 seconds, with the type used as the status kind.
        AutoUpdater.checkAndUpdate((msg, type) -> {
            if (globalStatusLabel == null) return;
            if (type.equals("info")) {
                Platform.runLater(() -> {
                    if (statusClearFuture != null && !statusClearFuture.isDone())
                        statusClearFuture.cancel(false);
                    if (globalLaunchBtn != null) {
                        globalLaunchBtn.setDisable(true);
                        globalLaunchBtn.setOpacity(0.5);
                    }
                    globalStatusLabel.setGraphic(null);
                    globalStatusLabel.setText(msg);
                    globalStatusLabel.setStyle(
                        "-fx-text-fill: " + C_YELLOW + ";" +
                        "-fx-font-size: 12px; -fx-alignment: center;");
                });
            } else {
                // Availability is recomputed from the three flags, so an update that ends during a
                // launch does not re-enable the button.
                Platform.runLater(this::updateLaunchButtonAvailability);
                setStatus(globalStatusLabel, msg, type, 6);
            }
        });
    }

    /**
     * Собирает корень сцены. После смены языка вызывается повторно,
     * чтобы обновить все уже созданные labels, tooltips и кнопки.
     */
    private void renderUI(Stage stage, boolean initialBuild) {
        // These four value labels are created here, not inside a tab, because both tabs share
        // them: the settings tab writes to them and the play tab's info cards display them.
        Label dirDisplay = new Label(gameDir);
        dirDisplay.setMaxWidth(Double.MAX_VALUE);
        dirDisplay.setStyle(
            "-fx-text-fill: rgba(255,255,255,0.3); -fx-font-size: 11px;" +
            "-fx-background-color: rgba(0,0,0,0.25);" +
            "-fx-background-radius: 6; -fx-padding: 8 10;");

        Label dirShortLabel = new Label(shortenPath(gameDir));
        dirShortLabel.setTooltip(new Tooltip(gameDir));
        dirShortLabel.setStyle(
            "-fx-text-fill: rgba(255,255,255,0.75);" +
            "-fx-font-size: 13px; -fx-font-weight: bold;");

        Label ramCardValue = new Label(gb(currentRamGb));
        ramCardValue.setStyle(
            "-fx-text-fill: rgba(255,255,255,0.75);" +
            "-fx-font-size: 13px; -fx-font-weight: bold;");

        Label serverCardValue = new Label(serverDisplayName(downloadServer));
        serverCardValue.setStyle(
            "-fx-text-fill: rgba(255,255,255,0.75);" +
            "-fx-font-size: 13px; -fx-font-weight: bold;");

        // The play tab is built first; that sets globalLaunchBtn, globalStatusLabel,
        // currentNickField and loadVersionsHook, and starts a version fetch. The settings tab is
        // hidden and unmanaged so it takes no layout space until switchTab shows it.
        VBox playTab = buildPlayTab(stage, dirShortLabel, ramCardValue, serverCardValue);
        VBox settingsTab = buildSettingsTab(stage, dirDisplay, dirShortLabel,
                                            ramCardValue, serverCardValue);
        settingsTab.setVisible(false);
        settingsTab.setManaged(false);

        StackPane content = new StackPane(playTab, settingsTab);
        HBox.setHgrow(content, Priority.ALWAYS);

        // buildSidebar fills both slots; the handlers are attached afterwards because they need
        // the tab references built above.
        Button[] navButtons = new Button[2];
        VBox sidebar = buildSidebar(navButtons, stage);
        navButtons[0].setOnAction(e -> switchTab(navButtons, 0, playTab, settingsTab));
        navButtons[1].setOnAction(e -> switchTab(navButtons, 1, playTab, settingsTab));

        HBox root = new HBox(sidebar, content);
        root.getStyleClass().add("launcher-shell");

        // The first build uses the saved size with a floor of 760x560; for example a saved 600x500
        // becomes 760x560. A rebuild keeps the current scene size, so switching language does not
        // resize the window.
        double sceneWidth;
        double sceneHeight;
        if (initialBuild) {
            double[] savedSize = settings.windowSize();
            sceneWidth = Math.max(760, savedSize[0]);
            sceneHeight = Math.max(560, savedSize[1]);
        } else {
            Scene currentScene = stage.getScene();
            sceneWidth = currentScene != null
                ? Math.max(760, currentScene.getWidth())
                : Math.max(760, stage.getWidth());
            sceneHeight = currentScene != null
                ? Math.max(560, currentScene.getHeight())
                : Math.max(560, stage.getHeight());
        }

        // Each render creates a new Scene, and the previous scene with all its controls is
        // dropped.
        Scene scene = new Scene(root, sceneWidth, sceneHeight);
        java.net.URL cssUrl = getClass().getResource("/launcher.css");
        // The stylesheet is optional; without it only the inline styles apply.
        if (cssUrl != null) scene.getStylesheets().add(cssUrl.toExternalForm());

        stage.setTitle(LauncherConfig.APP_NAME);
        if (appIcon != null) stage.getIcons().setAll(appIcon);
        stage.setScene(scene);
        stage.setResizable(true);
        // These stage minimums are separate from the 760x560 floor above, which only applies when
        // the scene is created.
        stage.setMinWidth(720);
        stage.setMinHeight(520);

        // Restores the remembered tab and restyles the nav buttons; after a language change this
        // is the settings tab.
        switchTab(navButtons, activeTabIndex, playTab, settingsTab);
    }

    /**
     * Button i controls tabs[i], so tabs must have at least navButtons.length entries. Both
     * visibility and managed state are toggled, so the hidden tab also gives up its layout space
     * in the StackPane.
     */
    private void switchTab(Button[] navButtons, int active, VBox... tabs) {
        activeTabIndex = active;
        for (int i = 0; i < navButtons.length; i++) {
            applyNavStyle(navButtons[i], i == active);
            tabs[i].setVisible(i == active);
            tabs[i].setManaged(i == active);
        }
    }
    //  БОКОВАЯ ПАНЕЛЬ  
    private VBox buildSidebar(Button[] navButtons, Stage owner) {
        // Fills navButtons[0] and navButtons[1] as a side effect; renderUI relies on both being
        // set when this returns. The width is pinned to 218 so the content pane takes all
        // resizing.
        VBox sidebar = new VBox();
        sidebar.setPrefWidth(218);
        sidebar.setMinWidth(218);
        sidebar.setMaxWidth(218);
        sidebar.getStyleClass().add("launcher-sidebar");

        // Логотип
        VBox logoBox = new VBox(8);
        logoBox.setPadding(new Insets(26, 20, 22, 20));
        logoBox.getStyleClass().add("brand-panel");

        Node logoIconNode;
        // A missing or failed icon is turned into an exception so the same catch builds the letter
        // tile; it also covers any failure while setting up the ImageView.
        try {
            if (appIcon == null || appIcon.isError())
                throw new java.io.IOException("Иконка не найдена");
            ImageView iv = new ImageView(appIcon);
            iv.setFitWidth(44); iv.setFitHeight(44);
            iv.setPreserveRatio(true); iv.setSmooth(true);
            // The clip rounds the 44x44 image corners, and the 58x58 wrapper leaves room for the
            // frame style.
            Rectangle icoClip = new Rectangle(44, 44);
            icoClip.setArcWidth(12); icoClip.setArcHeight(12);
            iv.setClip(icoClip);
            StackPane ivWrap = new StackPane(iv);
            ivWrap.setPrefSize(58, 58);
            ivWrap.setMaxSize(58, 58);
            ivWrap.getStyleClass().add("brand-icon-frame");
            logoIconNode = ivWrap;
        } catch (Exception ignored) {
            StackPane fallbackIcon = new StackPane();
            fallbackIcon.setPrefSize(36, 36); fallbackIcon.setMaxSize(36, 36);
            fallbackIcon.setStyle("-fx-background-color: linear-gradient(to bottom right, #7c4dff, #4d79ff);" +
                                  "-fx-background-radius: 10;");
            Label fallbackLetter = new Label("M");
            fallbackLetter.setStyle("-fx-text-fill: white; -fx-font-size: 16px; -fx-font-weight: bold;");
            fallbackIcon.getChildren().add(fallbackLetter); logoIconNode = fallbackIcon;
        }

        Label logoName = new Label(LauncherConfig.APP_NAME);
        logoName.setStyle("-fx-text-fill: white; -fx-font-size: 18px; -fx-font-weight: bold;");
        Label logoVer = new Label(tr("Версия: ", "Version: ") + LauncherConfig.LAUNCHER_VERSION);
        logoVer.setStyle("-fx-text-fill: " + C_PURPLE_MID + "; -fx-font-size: 11px;");
        logoBox.getChildren().addAll(logoIconNode, logoName, logoVer);

        // Навигация
        VBox nav = new VBox(2);
        // The nav box takes the spare height, which pushes the About button to the bottom.
        nav.setPadding(new Insets(18, 12, 14, 12));
        VBox.setVgrow(nav, Priority.ALWAYS);

        // SVG path для иконки "Play" (треугольник)
        navButtons[0] = navButton(tr("Играть", "Play"), true,
                "M8 6.82L18.24 12 8 17.18V6.82zM6 4v16l14-8L6 4z");
        // SVG path для иконки "Settings" (шестерёнка)
        navButtons[1] = navButton(tr("Настройки", "Settings"), false,
                "M12 8a4 4 0 100 8 4 4 0 000-8zm9.5 2.64l-1.56-.9a7.93 7.93 0 00-.07-1.48l1.49-1.02a.75.75 0 00.19-.99l-1.7-2.94a.75.75 0 00-.96-.3l-1.65.76a7.87 7.87 0 00-1.28-.74L15.74 2.1A.75.75 0 0015 1.5H9a.75.75 0 00-.74.62l-.28 1.93c-.45.2-.88.45-1.28.74L5.05 4.03a.75.75 0 00-.96.3L2.39 7.27a.75.75 0 00.19.99l1.49 1.02a7.93 7.93 0 00-.07 1.48l-1.56.9a.75.75 0 00-.27 1.02l1.7 2.94a.75.75 0 00.96.3l1.65-.76c.4.29.83.54 1.28.74l.28 1.93c.1.64.66.62.74.62h6c.38 0 .71-.27.74-.62l.28-1.93c.45-.2.88-.45 1.28-.74l1.65.76a.75.75 0 00.96-.3l1.7-2.94a.75.75 0 00-.27-1.02z");
        // Play starts styled active and Settings inactive; switchTab restyles both right after,
        // following activeTabIndex.
        nav.getChildren().addAll(navButtons[0], navButtons[1]);

        VBox bottom = new VBox();
        bottom.setPadding(new Insets(12, 12, 18, 12));
        bottom.setStyle(
            "-fx-border-color: rgba(255,255,255,0.06); -fx-border-width: 1 0 0 0;");
        // SVG path для иконки "About" (кружок с буквой i)
        Button aboutBtn = navButton(tr("О лаунчере", "About"), false,
                        "M12 2C6.48 2 2 6.48 2 12s4.48 10 10 10 10-4.48 10-10S17.52 2 12 2zm1 15h-2v-6h2v6zm0-8h-2V7h2v2z");
        // The About dialog is modal and owned by the main stage.
        aboutBtn.setOnAction(e -> showAboutDialog(owner));
        bottom.getChildren().add(aboutBtn);

        sidebar.getChildren().addAll(logoBox, nav, bottom);
        return sidebar;
    }

    /**
     * Создаёт векторную иконку через SVGPath.
     * Возвращает Group — его можно сразу вставить в Button.setGraphic() или в HBox.
     * size — целевой размер иконки в пикселях (масштабируем по большей стороне).
     */
    private Group svgIcon(String pathData, double size, String cssColor) {
        // Bounds are measured before scaling. An empty or unparsable path gives zero size, and 24
        // is then assumed so the division stays finite.
        SVGPath p = new SVGPath();
        p.setContent(pathData);
        p.setFill(Color.web(cssColor));

        double pathW = p.getBoundsInLocal().getWidth();
        double pathH = p.getBoundsInLocal().getHeight();
        if (pathW <= 0) pathW = 24;
        if (pathH <= 0) pathH = 24;

        // The larger side is fitted to size; for example bounds of 20x16 with size 15 give a
        // factor of 0.75, so the icon becomes 15x12.
        double sc = size / Math.max(pathW, pathH);
        // The pivot is the origin, and the Group takes the transformed bounds of its child, so
        // layout sees the scaled size.
        Scale scale = new Scale(sc, sc, 0, 0);
        p.getTransforms().add(scale);

        Group wrapper = new Group(p);
        // Mouse-transparent so clicks and hover reach the button underneath.
        wrapper.setMouseTransparent(true);
        wrapper.setLayoutX(0);
        wrapper.setLayoutY(0);
        return wrapper;
    }

    /**
     * The graphic is an HBox with the icon first and the label second; applyNavStyle(Button,
     * boolean) depends on that order to recolor them.
     */
    private Button navButton(String text, boolean active, String svgPath) {
        Button btn = new Button();
        btn.setMaxWidth(Double.MAX_VALUE);

        Group icon   = svgIcon(svgPath, 15, active ? C_PURPLE_MID : "rgba(255,255,255,0.35)");
        Label lbl = new Label(text);
        lbl.setMouseTransparent(true);

        HBox content = new HBox(9, icon, lbl);
        content.setAlignment(Pos.CENTER_LEFT);
        content.setMouseTransparent(true);
        btn.setGraphic(content);
        applyNavStyle(btn, active, icon, lbl);

        // Hover only restyles inactive buttons; the active state comes from the "navActive" entry
        // written by applyNavStyle.
        btn.setOnMouseEntered(e -> {
            if (!Boolean.TRUE.equals(btn.getProperties().get("navActive")))
                btn.setStyle("-fx-background-color: rgba(155,115,255,0.09);" +
                    "-fx-background-radius: 11; -fx-padding: 11 13; -fx-cursor: hand;");
        });
        // Leaving restores the style from the stored flag through the overload that finds the icon
        // and label itself.
        btn.setOnMouseExited(e -> {
            boolean a = Boolean.TRUE.equals(btn.getProperties().get("navActive"));
            applyNavStyle(btn, a);
        });
        return btn;
    }

    private Button navButton(String text, boolean active) {
        // Дефолтная иконка — кружок
        return navButton(text, active,
            "M12 2C6.48 2 2 6.48 2 12s4.48 10 10 10 10-4.48 10-10S17.52 2 12 2z");
    }

    private void applyNavStyle(Button btn, boolean active, Group iconWrapper, Label lbl) {
        // The flag lives in the node's properties map so the hover handlers can read it. Each
        // branch below replaces the whole inline style, so both strings repeat the padding and
        // cursor.
        btn.getProperties().put("navActive", active);

        // The same color goes to the icon fill and the label text. The icon is recolored only when
        // the Group's first child is an SVGPath; otherwise just the background and text change.
        String color = active ? C_PURPLE_MID : "rgba(255,255,255,0.35)";

        // Обновляем цвет иконки (Group → первый дочерний SVGPath)
        if (iconWrapper != null && !iconWrapper.getChildren().isEmpty()
                && iconWrapper.getChildren().get(0) instanceof SVGPath sp) {
            sp.setFill(Color.web(color));
        }

        // Обновляем цвет текста
        if (lbl != null) {
            lbl.setStyle("-fx-text-fill: " + color + "; -fx-font-size: 13px;");
        }

        // Active buttons get a gradient and a faint border; inactive ones a transparent background
        // and border.
        if (active) {
            btn.setStyle(
                "-fx-background-color: linear-gradient(to right, rgba(146,88,255,0.24), rgba(146,88,255,0.08));" +
                "-fx-background-radius: 11;" +
                "-fx-border-color: rgba(165,116,255,0.18);" +
                "-fx-border-radius: 11;" +
                "-fx-padding: 11 13;" +
                "-fx-cursor: hand;");
        } else {
            btn.setStyle(
                "-fx-background-color: transparent;" +
                "-fx-background-radius: 11;" +
                "-fx-border-color: transparent;" +
                "-fx-padding: 11 13;" +
                "-fx-cursor: hand;");
        }
    }

    /** Перегрузка: иконку и текст берёт из графики кнопки. */
    private void applyNavStyle(Button btn, boolean active) {
        // Попытаемся извлечь иконку и текст из HBox-графика
        Group icon = null;
        // Looks for an HBox graphic with at least two children, a Group first and a Label second.
        // When either is missing, null is passed and only the button background is restyled.
        Label lbl = null;
        if (btn.getGraphic() instanceof HBox hb && hb.getChildren().size() >= 2) {
            if (hb.getChildren().get(0) instanceof Group g) icon = g;
            if (hb.getChildren().get(1) instanceof Label l)  lbl  = l;
        }
        applyNavStyle(btn, active, icon, lbl);
    }

    //  ВКЛАДКА: ЗАПУСК
    private VBox buildPlayTab(Stage stage, Label dirShortLabel,
                               Label ramCardValue, Label serverCardValue) {
        // Besides returning the tab, this sets globalLaunchBtn, globalStatusLabel,
        // currentNickField and loadVersionsHook, and starts a background version fetch. It is
        // called again on every rebuild.
        VBox tab = new VBox();
        tab.setStyle("-fx-background-color: transparent;");
        VBox.setVgrow(tab, Priority.ALWAYS);

        // Topbar
        HBox topbar = new HBox();
        topbar.setPadding(new Insets(23, 30, 0, 30));
        topbar.setAlignment(Pos.CENTER_LEFT);

        Label topTitle = new Label(tr("ПАНЕЛЬ ЗАПУСКА", "LAUNCH PANEL"));
        topTitle.setStyle("-fx-text-fill: rgba(255,255,255,0.38);" +
                          "-fx-font-size: 11px; -fx-font-weight: bold;");
        HBox sp = new HBox(); HBox.setHgrow(sp, Priority.ALWAYS);

        HBox brandBadge = new HBox();
        brandBadge.setAlignment(Pos.CENTER);
        Label brandLabel = new Label("Kestrelworks");
        brandLabel.setStyle("-fx-text-fill: " + C_PURPLE_MID + "; -fx-font-size: 11px;" +
            "-fx-background-color: rgba(146,88,255,0.12);" +
            "-fx-background-radius: 20; -fx-padding: 5 10;");
        brandBadge.getChildren().add(brandLabel);
        topbar.getChildren().addAll(topTitle, sp, brandBadge);

        // Центральная область
        VBox center = new VBox(0);
        center.setPadding(new Insets(18, 30, 24, 30));
        VBox.setVgrow(center, Priority.ALWAYS);

        Label nickLbl = new Label(tr("НИКНЕЙМ", "USERNAME"));
        nickLbl.setStyle("-fx-text-fill: rgba(255,255,255,0.35);" +
                         "-fx-font-size: 11px; -fx-font-weight: bold;");
        VBox.setMargin(nickLbl, new Insets(0, 0, 6, 0));

        TextField nickField = new TextField();
        nickField.setPromptText(tr("Введите ник...", "Enter username..."));
        nickField.getStyleClass().add("nickname-field");
        nickField.setMaxWidth(Double.MAX_VALUE);
        String nickNorm = "-fx-background-color: rgba(255,255,255,0.045);" +
            "-fx-border-color: rgba(255,255,255,0.11); -fx-border-radius: 12; -fx-background-radius: 12;" +
            "-fx-text-fill: white; -fx-prompt-text-fill: rgba(255,255,255,0.2);" +
            "-fx-padding: 12 15; -fx-font-size: 14px;";
        String nickFocus = "-fx-background-color: rgba(146,88,255,0.08);" +
            "-fx-border-color: rgba(161,111,255,0.64); -fx-border-radius: 12; -fx-background-radius: 12;" +
            "-fx-text-fill: white; -fx-prompt-text-fill: rgba(255,255,255,0.2);" +
            "-fx-padding: 12 15; -fx-font-size: 14px;";
        nickField.setStyle(nickNorm);
        // Swaps between the two inline styles on focus change; each string carries the full style
        // because setStyle replaces it.
        nickField.focusedProperty().addListener((obs, o, focused) ->
            nickField.setStyle(focused ? nickFocus : nickNorm));
        // A draft from a language rebuild wins over the saved username, so a typed but not yet
        // launched name survives the switch; the draft is cleared after use.
        if (draftUsername != null) {
            nickField.setText(draftUsername);
            draftUsername = null;
        } else {
            loadSavedUsername(nickField);
        }
        currentNickField = nickField;

        // The text set here is replaced below, because the saved username was filled in before the
        // length listener existed.
        Label charCount = new Label("0 / 16");
        charCount.setStyle("-fx-text-fill: rgba(255,255,255,0.2); -fx-font-size: 11px;");
        charCount.setAlignment(Pos.CENTER_RIGHT);
        charCount.setMaxWidth(Double.MAX_VALUE);
        VBox.setMargin(charCount, new Insets(4, 0, 14, 0));
        // Longer input is cut to 16 characters; that setText re-enters this listener with the cut
        // value, which then updates the counter, so the return skips the overlong one. From 14
        // characters up the counter turns red; for example a pasted 20-character name becomes 16
        // and shows "16 / 16" in red.
        nickField.textProperty().addListener((obs, old, val) -> {
            if (val.length() > 16) { nickField.setText(val.substring(0, 16)); return; }
            charCount.setText(val.length() + " / 16");
            charCount.setStyle(val.length() > 13
                ? "-fx-text-fill: " + C_RED + "; -fx-font-size: 11px;"
                : "-fx-text-fill: rgba(255,255,255,0.2); -fx-font-size: 11px;");
        });
        // Syncs the counter with text set before the listener was attached.
        charCount.setText(nickField.getText().length() + " / 16");

        // Инфо-карточки — сетка 2×2
        GridPane optsGrid = new GridPane();
        // Two equal 50% columns hold a 2x2 grid of cards; the RAM, directory and server cards show
        // the shared live labels.
        optsGrid.setHgap(10); optsGrid.setVgap(10);
        VBox.setMargin(optsGrid, new Insets(0, 0, 20, 0));
        ColumnConstraints cc1 = new ColumnConstraints();
        cc1.setPercentWidth(50); cc1.setHgrow(Priority.ALWAYS);
        ColumnConstraints cc2 = new ColumnConstraints();
        cc2.setPercentWidth(50); cc2.setHgrow(Priority.ALWAYS);
        optsGrid.getColumnConstraints().addAll(cc1, cc2);

        HBox ramCard    = makeInfoCard(tr("ОПЕРАТИВНАЯ ПАМЯТЬ", "MEMORY"), ramCardValue);
        // This card shows fixed text and is not tied to the Java path setting.
        HBox javaCard   = staticOptCard(tr("Версия Java", "Java version"), "Java 21");
        HBox dirCard    = makeInfoCard(tr("ДИРЕКТОРИЯ", "DIRECTORY"), dirShortLabel);
        HBox serverCard = makeInfoCard(tr("СЕРВЕР", "SERVER"), serverCardValue);

        optsGrid.add(ramCard,    0, 0);
        optsGrid.add(javaCard,   1, 0);
        optsGrid.add(dirCard,    0, 1);
        optsGrid.add(serverCard, 1, 1);

        // Прогресс-бар 
        VBox progressArea = new VBox(6);
        // Hidden and unmanaged until a launch starts; the launch-end paths hide it again.
        progressArea.getStyleClass().add("surface-card");
        progressArea.setPadding(new Insets(10, 12, 10, 12));
        progressArea.setVisible(false); progressArea.setManaged(false);
        VBox.setMargin(progressArea, new Insets(0, 0, 12, 0));

        HBox progLabelRow = new HBox();
        Label progStatus = new Label(tr("Проверка модов...", "Checking modules..."));
        progStatus.setStyle("-fx-text-fill: rgba(255,255,255,0.45); -fx-font-size: 11px;");
        HBox progSp = new HBox(); HBox.setHgrow(progSp, Priority.ALWAYS);
        Label progPct = new Label("0%");
        progPct.setStyle("-fx-text-fill: " + C_PURPLE_MID + "; -fx-font-size: 11px;");
        progLabelRow.getChildren().addAll(progStatus, progSp, progPct);

        ProgressBar progressBar = new ProgressBar(0);
        progressBar.setMaxWidth(Double.MAX_VALUE);
        progressBar.setPrefHeight(4);
        progressBar.setStyle("-fx-accent: " + C_PURPLE + ";");
        progressArea.getChildren().addAll(progLabelRow, progressBar);

        // Кнопка запуска + выбор версии 
        Button launchBtn = new Button(tr("Запустить игру", "Launch game"));
        // Stored so updateLaunchButtonAvailability and the AutoUpdater callback can reach the
        // current button.
        this.globalLaunchBtn = launchBtn;
        launchBtn.getStyleClass().add("launch-button");
        // As the default button it fires on Enter in the window.
        launchBtn.setDefaultButton(true);
        launchBtn.setMaxWidth(Double.MAX_VALUE);
        launchBtn.setStyle("-fx-text-fill: white; -fx-font-size: 15px; -fx-font-weight: bold;" +
                           "-fx-padding: 15 0; -fx-cursor: hand;");

        // Векторная иконка запуска
        Group playIcon = svgIcon(
            "M8 6.82L18.24 12 8 17.18V6.82zM6 4v16l14-8L6 4z", 18, "white");
        Label launchLbl = new Label(tr("Запустить игру", "Launch game"));
        launchLbl.setStyle("-fx-text-fill: white; -fx-font-size: 15px; -fx-font-weight: bold;");
        launchLbl.setMouseTransparent(true);
        HBox launchCont = new HBox(10, playIcon, launchLbl);
        launchCont.setAlignment(Pos.CENTER);
        launchCont.setMouseTransparent(true);
        launchBtn.setGraphic(launchCont);
        // The text is cleared because the graphic already carries the label and icon.
        launchBtn.setText("");

        // ── Выбор версии (ComboBox) ───────────────────────────
        ComboBox<String> versionCombo = new ComboBox<>();
        // Starts with only the saved version; the full list replaces it when loadVersions
        // finishes.
        versionCombo.getItems().add(modVersion);
        versionCombo.setValue(modVersion);
        versionCombo.setPrefWidth(150);
        versionCombo.setMinWidth(130);
        versionCombo.setMaxHeight(Double.MAX_VALUE);
        versionCombo.setTooltip(new Tooltip(tr("Версия сборки", "Build version")));
        versionCombo.setStyle(
            "-fx-background-color: rgba(255,255,255,0.05);" +
            "-fx-border-color: rgba(255,255,255,0.14);" +
            "-fx-border-radius: 12; -fx-background-radius: 12;" +
            "-fx-font-size: 13px; -fx-cursor: hand; -fx-padding: 6 4;");
        // The converter reads downloadedVersions each time it renders, so check marks reflect the
        // latest load; a version found on disk shows as its display name followed by "✓".
        versionCombo.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(String v) {
                String name = versionDisplayName(v);
                return v != null && downloadedVersions.contains(v) ? name + "  ✓" : name;
            }
            @Override public String fromString(String s) { return s; }
        });
        // Every non-null selection is saved. setValue during a list load also fires it, so a
        // fallback chosen there is saved as well.
        versionCombo.getSelectionModel().selectedItemProperty().addListener((obs, old, val) -> {
            if (val != null) {
                modVersion = val;
                settings.setModVersion(val);
            }
        });

        // Кнопка обновления списка версий с анимацией вращения
        Group refreshIcon = svgIcon(
            "M17.65 6.35A7.958 7.958 0 0 0 12 4c-4.42 0-7.99 3.58-7.99 8s3.57 8 7.99 8c3.73 0 6.84-2.55 7.73-6h-2.08A5.99 5.99 0 0 1 12 18c-3.31 0-6-2.69-6-6s2.69-6 6-6c1.66 0 3.14.69 4.22 1.78L13 11h7V4l-2.35 2.35z",
            18, C_PURPLE_MID);
        Button refreshBtn = new Button();
        refreshBtn.setGraphic(refreshIcon);
        refreshBtn.setMaxHeight(Double.MAX_VALUE);
        refreshBtn.setMinWidth(44);
        refreshBtn.setTooltip(new Tooltip(
            tr("Обновить список версий", "Refresh version list")));
        String refreshIdle = "-fx-background-color: rgba(255,255,255,0.05);" +
            "-fx-border-color: rgba(255,255,255,0.14); -fx-border-radius: 12;" +
            "-fx-background-radius: 12; -fx-cursor: hand;";
        String refreshHover = "-fx-background-color: rgba(146,88,255,0.18);" +
            "-fx-border-color: rgba(161,111,255,0.5); -fx-border-radius: 12;" +
            "-fx-background-radius: 12; -fx-cursor: hand;";
        refreshBtn.setStyle(refreshIdle);
        refreshBtn.setOnMouseEntered(e -> { if (!refreshBtn.isDisabled()) refreshBtn.setStyle(refreshHover); });
        refreshBtn.setOnMouseExited(e -> refreshBtn.setStyle(refreshIdle));

        // Spins the refresh icon while a fetch runs; it is stopped and its rotation reset when
        // results arrive.
        RotateTransition spin = new RotateTransition(Duration.millis(800), refreshIcon);
        spin.setByAngle(360);
        spin.setCycleCount(Animation.INDEFINITE);
        spin.setInterpolator(Interpolator.LINEAR);

        // Disables the refresh button and reads the game directory and server on the FX thread,
        // then queries the server and the local folder on a daemon thread and applies the result
        // back on the FX thread.
        Runnable loadVersions = () -> {
            refreshBtn.setDisable(true);
            spin.play();
            // Copied before the thread starts so later edits in the settings tab do not change
            // this fetch.
            final String dir = gameDir, serverPref = downloadServer;
            Thread t = new Thread(() -> {
                java.util.List<String> remote = ModUpdater.fetchAvailableVersionsOrNull(serverPref);
                java.util.List<String> local = ModUpdater.localVersions(dir);
                Platform.runLater(() -> {
                    downloadedVersions = new java.util.HashSet<>(local);
                    // A null remote list means the server could not be reached, which switches the
                    // tooltip to the offline text.
                    boolean offline = (remote == null);
                    java.util.List<String> list;
                    // The remote list is used when available; offline, the downloaded versions are
                    // used; when offline with nothing downloaded, only the current version is
                    // shown.
                    if (!offline) list = remote;
                    else if (!local.isEmpty()) list = local;
                    else list = new java.util.ArrayList<>(java.util.List.of(modVersion));
                    String keep = modVersion;
                    // The current version is kept if listed, otherwise DEFAULT_VERSION if listed,
                    // otherwise the first entry; for example current "X" against a list [A, B]
                    // without X or the default picks A.
                    if (!list.contains(keep)) keep = list.contains(ModUpdater.DEFAULT_VERSION) ? ModUpdater.DEFAULT_VERSION : list.get(0);
                    versionCombo.getItems().setAll(list);
                    versionCombo.setValue(keep);
                    spin.stop(); refreshIcon.setRotate(0);
                    // The button is enabled again only when no launch is starting and no game is
                    // running.
                    refreshBtn.setDisable(gameRunning || launchStarting);
                    versionCombo.setTooltip(new Tooltip(offline
                        ? tr("Нет связи с сервером — показаны скачанные версии",
                             "Server unreachable — showing downloaded versions")
                        : tr("Версия сборки", "Build version")));
                });
            }, "mc-versions");
            t.setDaemon(true); t.start();
        };
        refreshBtn.setOnAction(e -> loadVersions.run());
        // Stored so the launch thread's finally block can reload the list after each attempt,
        // which refreshes the check marks for newly downloaded versions.
        loadVersionsHook = loadVersions;
        // Runs once on every build, including rebuilds after a language change.
        loadVersions.run();

        HBox launchRow = new HBox(8, versionCombo, refreshBtn, launchBtn);
        launchRow.setAlignment(Pos.CENTER);
        HBox.setHgrow(launchBtn, Priority.ALWAYS);
        // Hover opacity changes only while enabled, so the 0.5 opacity of a disabled button is not
        // overwritten.
        launchBtn.setOnMouseEntered(e -> { if (!launchBtn.isDisabled()) launchBtn.setOpacity(0.88); });
        launchBtn.setOnMouseExited(e  -> { if (!launchBtn.isDisabled()) launchBtn.setOpacity(1.0);  });

        // Кнопка отмены
        Button cancelBtn = new Button();
        // Hidden and unmanaged until showCancel; it takes the place of the launch row during a
        // launch.
        cancelBtn.setMaxWidth(Double.MAX_VALUE);
        cancelBtn.setVisible(false); cancelBtn.setManaged(false);
        Group cancelIconNode = svgIcon(
            "M19 6.41L17.59 5 12 10.59 6.41 5 5 6.41 10.59 12 5 17.59 6.41 19 12 13.41 17.59 19 19 17.59 13.41 12z",
            16, C_RED);
        Label cancelLbl = new Label(tr("Отмена", "Cancel"));
        cancelLbl.setStyle("-fx-text-fill: " + C_RED + "; -fx-font-size: 15px; -fx-font-weight: bold;");
        cancelLbl.setMouseTransparent(true);
        HBox cancelCont = new HBox(10, cancelIconNode, cancelLbl);
        cancelCont.setAlignment(Pos.CENTER);
        cancelCont.setMouseTransparent(true);
        cancelBtn.setGraphic(cancelCont);
        String cancelNorm = "-fx-background-color: rgba(255,107,107,0.15);" +
            "-fx-border-color: rgba(255,107,107,0.45); -fx-border-radius: 12; -fx-background-radius: 12;" +
            "-fx-padding: 14 0; -fx-cursor: hand;";
        String cancelHover = "-fx-background-color: rgba(255,107,107,0.28);" +
            "-fx-border-color: rgba(255,107,107,0.7); -fx-border-radius: 12; -fx-background-radius: 12;" +
            "-fx-padding: 14 0; -fx-cursor: hand;";
        cancelBtn.setStyle(cancelNorm);
        cancelBtn.setOnMouseEntered(e -> cancelBtn.setStyle(cancelHover));
        cancelBtn.setOnMouseExited(e  -> cancelBtn.setStyle(cancelNorm));

        // Статусная строка
        Label statusLabel = new Label();
        statusLabel.setAlignment(Pos.CENTER);
        statusLabel.setMaxWidth(Double.MAX_VALUE);
        statusLabel.setWrapText(true);
        statusLabel.setStyle("-fx-text-fill: rgba(255,255,255,0.35); -fx-font-size: 12px;");
        VBox.setMargin(statusLabel, new Insets(10, 0, 0, 0));

        // Becomes the target of AutoUpdater messages, replacing the label of any earlier build.
        this.globalStatusLabel = statusLabel;

        VBox spacer = new VBox(); VBox.setVgrow(spacer, Priority.ALWAYS);

        // showIdle / showCancel / showRunning — раздельные состояния UI
        Runnable showIdle = () -> {
            // Idle state: launch row shown and unlocked, cancel hidden and re-enabled for next
            // time, username editable. The launch button state then follows the three flags.
            launchRow.setVisible(true); launchRow.setManaged(true);
            versionCombo.setDisable(false); refreshBtn.setDisable(false);
            launchBtn.setVisible(true); launchBtn.setManaged(true);
            cancelBtn.setVisible(false); cancelBtn.setManaged(false);
            cancelBtn.setDisable(false); nickField.setDisable(false);
            updateLaunchButtonAvailability();
        };
        // Launch in progress: the whole launch row is hidden and the cancel button takes its
        // place; the username is locked.
        Runnable showCancel = () -> {
            launchRow.setVisible(false); launchRow.setManaged(false);
            launchBtn.setVisible(false); launchBtn.setManaged(false);
            cancelBtn.setVisible(true);  cancelBtn.setManaged(true);
            nickField.setDisable(true);
        };
        // Game running: the launch row returns but stays locked and the launch button is dimmed
        // until the game exits.
        Runnable showRunning = () -> {
            launchRow.setVisible(true); launchRow.setManaged(true);
            versionCombo.setDisable(true); refreshBtn.setDisable(true);
            launchBtn.setVisible(true); launchBtn.setManaged(true);
            launchBtn.setDisable(true); launchBtn.setOpacity(0.5);
            cancelBtn.setVisible(false); cancelBtn.setManaged(false);
            nickField.setDisable(true);
        };

        // Only requests cancellation; the launch thread reports the actual stop through
        // CancelledException. The button is disabled so repeated clicks do nothing, and showIdle
        // re-enables it later.
        cancelBtn.setOnAction(e -> {
            MinecraftLauncher l = activeLauncher;
            if (l != null) {
                l.requestCancel();
                cancelBtn.setDisable(true);
                progStatus.setText(tr("Ожидание завершения текущего файла...",
                                      "Waiting for the current file..."));
            }
        });

        launchBtn.setOnAction(e -> {
            // Rejects a second launch while any of the three states is active, including an Enter
            // press forwarded from the username field.
            if (gameRunning || launchStarting || activeLauncher != null)
                return;
            // Checks run on the trimmed text in order: empty, length 3 to 16, then only ASCII
            // letters, digits and underscore. For example "  ab " fails the length check and
            // "nick-1" fails the character check.
            String username = nickField.getText().trim();
            if (username.isEmpty()) {
                setStatus(statusLabel,
                        tr("Введите ник", "Enter a username"), "warn", 4);
                return;
            }
            if (username.length() < 3 || username.length() > 16) {
                setStatus(statusLabel,
                        tr("Ник должен быть от 3 до 16 символов",
                           "Username must be 3 to 16 characters"), "warn", 4);
                return;
            }
            if (!username.matches("[A-Za-z0-9_]+")) {
                setStatus(statusLabel,
                        tr("Ник: только A-Z, a-z, 0-9 и _",
                           "Username: only A-Z, a-z, 0-9 and _"), "warn", 4);
                return;
            }

            // The name is saved once it passes validation and before the launch starts, so it is
            // remembered even if the launch fails.
            saveUsername(username);

            // Set on the FX thread before the worker starts, so the guard above already blocks a
            // second click before activeLauncher is assigned.
            launchStarting = true;
            progressArea.setVisible(true); progressArea.setManaged(true);
            // -1 makes the bar indeterminate until the first progress report.
            progressBar.setProgress(-1);
            showCancel.run();
            statusLabel.setText("");
            statusLabel.setGraphic(null);

            // Settings are copied here so changes made in the settings tab during the launch do
            // not affect it.
            final int    capturedRam     = currentRamGb;
            final String capturedServer  = downloadServer;
            final String capturedJava    = settings.javaPath();
            final String capturedVersion = modVersion;

            Thread t = new Thread(() -> {
                MinecraftLauncher l = new MinecraftLauncher(
                    gameDir, capturedRam, capturedServer, capturedJava);
                l.setModVersion(capturedVersion);
                // From here on the cancel button and the close handlers can reach this launcher.
                activeLauncher = l;
                try {
                    // Each report is posted to the FX thread. The bar moves only for values from 0
                    // to 1; other values leave it as it was, indeterminate at the start.
                    l.setProgressCallback((msg, pct) -> Platform.runLater(() -> {
                        progStatus.setText(msg);
                        progPct.setText(Math.round(pct * 100) + "%");
                        if (pct >= 0 && pct <= 1.0) progressBar.setProgress(pct);
                    }));
                    // When the game starts: running layout, progress hidden, a 5-second status,
                    // then the window goes to the tray.
                    l.setOnGameStarted(() -> Platform.runLater(() -> {
                        gameRunning = true;
                        showRunning.run();
                        progressArea.setVisible(false); progressArea.setManaged(false);
                        setStatus(statusLabel,
                                tr("Игра запущена", "Game started"), "ok", 5);
                        minimizeToTray(stage);
                    }));
                    // When the game exits the window comes back and the idle layout returns. Exit
                    // code 0 shows a short success status; any other code shows the launcher's
                    // exit message, or a pointer to launcher_game.log when that message is blank,
                    // for 15 seconds.
                    l.setOnGameExited(() -> Platform.runLater(() -> {
                        gameRunning = false;
                        showIdle.run();
                        restoreFromTray(stage);
                        if (l.getLastGameExitCode() == 0) {
                            setStatus(statusLabel,
                                    tr("Игра завершена", "Game closed"), "ok", 6);
                        } else {
                            String details = l.getLastGameExitMessage();
                            String message = details.isBlank()
                                    ? tr("Игра завершилась с ошибкой. Проверьте launcher_game.log",
                                         "The game closed with an error. Check launcher_game.log")
                                    : tr("Ошибка игры: ", "Game error: ") + details;
                            setStatus(statusLabel, message, "err", 15);
                        }
                    }));
                    l.launch(username);
                } catch (ModUpdater.CancelledException ce) {
                    // Cancellation from the cancel button or a close request ends here: warning
                    // status, idle layout, progress hidden.
                    Platform.runLater(() -> {
                        setStatus(statusLabel,
                                tr("Запуск отменен", "Launch cancelled"), "warn", 5);
                        showIdle.run();
                        progressArea.setVisible(false); progressArea.setManaged(false);
                    });
                } catch (Exception ex) {
                    // Any other failure shows the deepest cause's message for 10 seconds and
                    // returns to idle.
                    ex.printStackTrace();
                    Platform.runLater(() -> {
                        setStatus(statusLabel, readableError(ex), "err", 10);
                        showIdle.run();
                        progressArea.setVisible(false); progressArea.setManaged(false);
                    });
                } finally {
                    // The flags are cleared on this thread right away. The extra availability
                    // check is posted after they are cleared, so the button ends up enabled even
                    // if an earlier posted showIdle ran before this point.
                    activeLauncher = null;
                    launchStarting = false;
                    Platform.runLater(this::updateLaunchButtonAvailability);
                    // Called through the field, so it reloads the version list of the current play
                    // tab.
                    Platform.runLater(() -> loadVersionsHook.run());
                }
            }, "mc-launch");
            t.setDaemon(true); t.start();
        });
        // Enter in the username field triggers the same checks as clicking the launch button.
        nickField.setOnAction(e -> launchBtn.fire());

        center.getChildren().addAll(nickLbl, nickField, charCount, optsGrid, spacer,
                                    progressArea, launchRow, cancelBtn, statusLabel);
        tab.getChildren().addAll(topbar, center);
        return tab;
    }

    /**
     * Показывает иконку + текст в статусной строке, затем через delaySec секунд очищает.
     * kind: "ok" → зелёный ✓, "warn" → жёлтый ⚠, "err" → красный ✕
     */
    private void setStatus(Label statusLabel, String text, String kind, int delaySec) {
        // Cancels the previous reset so its timer cannot blank this newer message.
        if (statusClearFuture != null && !statusClearFuture.isDone())
            statusClearFuture.cancel(false);

        String color;
        String svgPath;
        // Any kind other than "ok" and "warn", including "info" from the updater, is shown as an
        // error in red.
        switch (kind) {
            case "ok":
                color = C_GREEN;
                // Галочка (checkmark)
                svgPath = "M9 16.17L4.83 12l-1.42 1.41L9 19 21 7l-1.41-1.41L9 16.17z";
                break;
            case "warn":
                color = C_YELLOW;
                // Предупреждающий треугольник
                svgPath = "M1 21h22L12 2 1 21zm12-3h-2v-2h2v2zm0-4h-2v-4h2v4z";
                break;
            default: // "err"
                color = C_RED;
                // Крестик
                svgPath = "M19 6.41L17.59 5 12 10.59 6.41 5 5 6.41 10.59 12 5 17.59 6.41 19 12 13.41 17.59 19 19 17.59 13.41 12z";
                break;
        }

        Group statusIcon = svgIcon(svgPath, 14, color);

        // The label changes are posted with runLater, so this method can be called from any
        // thread.
        Platform.runLater(() -> {
            statusLabel.setGraphic(statusIcon);
            statusLabel.setGraphicTextGap(6);
            statusLabel.setText(text);
            statusLabel.setTooltip(text.isBlank() ? null : new Tooltip(text));
            statusLabel.setStyle(
                "-fx-text-fill: " + color + ";" +
                "-fx-font-size: 12px; -fx-alignment: center;");
        });

        // The scheduler waits delaySec seconds, then posts the reset to the FX thread; for example
        // kind "ok" with 5 clears five seconds after the call unless a newer status cancels it.
        statusClearFuture = scheduler.schedule(() -> Platform.runLater(() -> {
            statusLabel.setText("");
            statusLabel.setGraphic(null);
            statusLabel.setTooltip(null);
            statusLabel.setStyle(
                "-fx-text-fill: rgba(255,255,255,0.35);" +
                "-fx-font-size: 12px;");
        }), delaySec, TimeUnit.SECONDS);
    }

    //  ВКЛАДКА: НАСТРОЙКИ
    private VBox buildSettingsTab(Stage stage, Label dirDisplay,
                                   Label dirShortLabel, Label ramCardValue,
                                   Label serverCardValue) {
        // Receives the shared value labels so its changes show up at once on the play tab cards.
        VBox tab = new VBox();
        tab.setStyle("-fx-background-color: transparent;");

        HBox topbar = new HBox();
        topbar.setPadding(new Insets(23, 30, 0, 30));
        Label topTitle = new Label(tr("НАСТРОЙКИ", "SETTINGS"));
        topTitle.setStyle("-fx-text-fill: rgba(255,255,255,0.38);" +
                          "-fx-font-size: 11px; -fx-font-weight: bold;");
        topbar.getChildren().add(topTitle);

        // Тело
        VBox body = new VBox(14);
        body.setPadding(new Insets(20, 30, 26, 30));

        //  RAM карточка 
        VBox ramCard = settingsCard();
        // Memory figures are read once when the tab is built; a later rebuild reads them again.
        int    totalGb   = RamDetector.totalPhysicalGb();
        int    softMaxGb = RamDetector.safeMaxGb();
        int    hardMaxGb = RamDetector.hardMaxGb();

        Label ramTitle = new Label(tr("Оперативная память (ГБ)", "Memory (GB)"));
        ramTitle.setStyle("-fx-text-fill: rgba(255,255,255,0.7); -fx-font-size: 13px;");

        // Информационная строка RAM
        HBox ramInfoRow = new HBox(8);
        ramInfoRow.setAlignment(Pos.CENTER_LEFT);
        ramInfoRow.setPadding(new Insets(4, 0, 0, 0));
        Label ramTotalLbl = new Label(tr("Физическая RAM: ", "Physical RAM: ") + gb(totalGb));
        ramTotalLbl.setStyle("-fx-text-fill: rgba(255,255,255,0.3); -fx-font-size: 11px;");
        Label dot1 = new Label("·"); dot1.setStyle("-fx-text-fill: rgba(255,255,255,0.15); -fx-font-size: 11px;");
        Label ramSoftLbl = new Label(tr("Безопасный макс: ", "Safe maximum: ") + gb(softMaxGb));
        ramSoftLbl.setStyle("-fx-text-fill: " + C_GREEN + "; -fx-font-size: 11px;");
        Label dot2 = new Label("·"); dot2.setStyle("-fx-text-fill: rgba(255,255,255,0.15); -fx-font-size: 11px;");
        Label ramHardLbl = new Label(tr("Абс. макс: ", "Hard maximum: ") + gb(hardMaxGb));
        ramHardLbl.setStyle("-fx-text-fill: " + C_YELLOW + "; -fx-font-size: 11px;");
        ramInfoRow.getChildren().addAll(ramTotalLbl, dot1, ramSoftLbl, dot2, ramHardLbl);

        // Слайдер
        HBox ramRow = new HBox(12);
        ramRow.setAlignment(Pos.CENTER_LEFT);
        ramRow.setPadding(new Insets(8, 0, 0, 0));

        // The slider runs from 1 to the hard maximum, with the starting value capped at that
        // maximum.
        Slider ramSlider = new Slider(1, hardMaxGb, Math.min(currentRamGb, hardMaxGb));
        // Whole-gigabyte ticks with snapping keep the value on integers once the thumb is
        // released.
        ramSlider.setMajorTickUnit(1); ramSlider.setSnapToTicks(true);
        HBox.setHgrow(ramSlider, Priority.ALWAYS);

        Label ramVal = new Label(String.valueOf(currentRamGb));
        ramVal.setStyle("-fx-text-fill: " + C_PURPLE_MID + ";" +
                        "-fx-font-size: 14px; -fx-font-weight: bold;");
        ramVal.setMinWidth(28);

        // Предупреждение при выходе за безопасный максимум
        Label warnLabel = new Label(getRamHint(currentRamGb, softMaxGb, hardMaxGb));
        warnLabel.setStyle("-fx-font-size: 10px; " +
                           getRamHintColor(currentRamGb, softMaxGb, hardMaxGb));
        warnLabel.setPadding(new Insets(4, 0, 0, 0));

        // Rounds the value, updates the field, the value label, the hint and the play-tab card,
        // and saves it. It can fire many times during a drag, and each distinct value is saved.
        ramSlider.valueProperty().addListener((obs, old, val) -> {
            int gb = (int) Math.round(val.doubleValue());
            currentRamGb = gb;
            ramVal.setText(String.valueOf(gb));
            ramVal.setStyle("-fx-text-fill: " + getRamColor(gb, softMaxGb) + ";" +
                            "-fx-font-size: 14px; -fx-font-weight: bold;");
            warnLabel.setText(getRamHint(gb, softMaxGb, hardMaxGb));
            warnLabel.setStyle("-fx-font-size: 10px; " +
                               getRamHintColor(gb, softMaxGb, hardMaxGb));
            ramCardValue.setText(gb(gb));
            settings.setRamGb(gb);
        });
        ramRow.getChildren().addAll(ramSlider, ramVal);
        ramCard.getChildren().addAll(ramTitle, ramInfoRow, ramRow, warnLabel);

        //  Карточка директории 
        VBox dirSettingsCard = settingsCard();
        Label dirSettingsTitle = new Label(tr("Директория игры", "Game directory"));
        dirSettingsTitle.setStyle("-fx-text-fill: rgba(255,255,255,0.7); -fx-font-size: 13px;");
        VBox.setMargin(dirDisplay, new Insets(8, 0, 10, 0));

        Button chooseDirBtn = new Button();
        chooseDirBtn.setMaxWidth(Double.MAX_VALUE);
        Group folderIcon = svgIcon("M10 4H4c-1.1 0-1.99.9-1.99 2L2 18c0 1.1.9 2 2 2h16c1.1 0 2-.9 2-2V8c0-1.1-.9-2-2-2h-8l-2-2z", 15, C_PURPLE_MID);
        Label chooseDirLbl = new Label(tr("Выбрать папку...", "Choose folder..."));
        chooseDirLbl.setStyle("-fx-text-fill: " + C_PURPLE_MID + "; -fx-font-size: 13px;");
        chooseDirLbl.setMouseTransparent(true);
        HBox chooseDirCont = new HBox(8, folderIcon, chooseDirLbl);
        chooseDirCont.setAlignment(Pos.CENTER_LEFT);
        chooseDirCont.setMouseTransparent(true);
        chooseDirBtn.setGraphic(chooseDirCont);
        String buttonStyle = "-fx-background-color: rgba(124,77,255,0.12);" +
            "-fx-border-color: rgba(124,77,255,0.35); -fx-border-radius: 8; -fx-background-radius: 8;" +
            "-fx-text-fill: " + C_PURPLE_MID + "; -fx-font-size: 13px; -fx-padding: 9 14; -fx-cursor: hand;";
        String buttonHoverStyle = "-fx-background-color: rgba(124,77,255,0.22);" +
            "-fx-border-color: rgba(124,77,255,0.55); -fx-border-radius: 8; -fx-background-radius: 8;" +
            "-fx-text-fill: " + C_PURPLE_MID + "; -fx-font-size: 13px; -fx-padding: 9 14; -fx-cursor: hand;";
        chooseDirBtn.setStyle(buttonStyle);
        chooseDirBtn.setOnMouseEntered(e -> chooseDirBtn.setStyle(buttonHoverStyle));
        chooseDirBtn.setOnMouseExited(e  -> chooseDirBtn.setStyle(buttonStyle));

        // Opens the folder picker at the current directory if it exists; cancelling leaves
        // everything unchanged.
        chooseDirBtn.setOnAction(e -> {
            DirectoryChooser chooser = new DirectoryChooser();
            chooser.setTitle(tr("Выберите папку для игры", "Choose the game folder"));
            File current = new File(gameDir);
            if (current.exists()) chooser.setInitialDirectory(current);
            File selected = chooser.showDialog(stage);
            if (selected != null) {
                // A new folder updates both directory labels and the setting at once. The version
                // check marks for the new folder appear after the next list load.
                gameDir = selected.getAbsolutePath();
                dirDisplay.setText(gameDir);
                dirShortLabel.setText(shortenPath(gameDir));
                dirShortLabel.setTooltip(new Tooltip(gameDir));
                settings.setGameDirectory(gameDir);
            }
        });
        dirSettingsCard.getChildren().addAll(dirSettingsTitle, dirDisplay, chooseDirBtn);

        VBox javaSettingsCard = buildJavaCard(stage, buttonStyle, buttonHoverStyle);

        //  Карточка сервера 
        VBox serverSettingsCard = settingsCard();
        Label serverTitle = new Label(tr("Сервер загрузки обновлений", "Update download server"));
        serverTitle.setStyle("-fx-text-fill: rgba(255,255,255,0.7); -fx-font-size: 13px;");
        Label serverDesc = new Label(getServerDesc(downloadServer));
        serverDesc.setStyle("-fx-text-fill: rgba(255,255,255,0.3); -fx-font-size: 11px;");
        serverDesc.setWrapText(true);
        VBox.setMargin(serverDesc, new Insets(4, 0, 0, 0));

        // The items are fixed Russian keys that are stored in settings and compared as keys; the
        // converter shows translated names, so the stored value does not depend on the interface
        // language.
        ComboBox<String> serverCombo = new ComboBox<>();
        serverCombo.getItems().addAll("Авто", "Официальный", "Запасной");
        serverCombo.setConverter(new javafx.util.StringConverter<>() {
            @Override
            public String toString(String value) {
                return value == null ? "" : serverDisplayName(value);
            }

            @Override
            public String fromString(String value) {
                return value;
            }
        });
        // Any stored value outside the three keys still displays through the converter's default
        // branch as the automatic option.
        serverCombo.setValue(downloadServer);
        serverCombo.setMaxWidth(Double.MAX_VALUE);
        String comboStyle = "-fx-background-color: rgba(255,255,255,0.04);" +
            "-fx-border-color: rgba(255,255,255,0.1); -fx-border-radius: 8; -fx-background-radius: 8;" +
            "-fx-text-fill: white; -fx-font-size: 13px; -fx-padding: 6 10; -fx-cursor: hand;";
        String comboFocusStyle = "-fx-background-color: rgba(124,77,255,0.05);" +
            "-fx-border-color: rgba(124,77,255,0.4); -fx-border-radius: 8; -fx-background-radius: 8;" +
            "-fx-text-fill: white; -fx-font-size: 13px; -fx-padding: 6 10; -fx-cursor: hand;";
        serverCombo.setStyle(comboStyle);
        VBox.setMargin(serverCombo, new Insets(10, 0, 0, 0));
        serverCombo.focusedProperty().addListener((obs, o, focused) ->
            serverCombo.setStyle(focused ? comboFocusStyle : comboStyle));

        // Updates the play-tab server card, the description and the stored setting together.
        serverCombo.getSelectionModel().selectedItemProperty().addListener((obs, old, val) -> {
            if (val != null) {
                downloadServer = val;
                serverCardValue.setText(serverDisplayName(val));
                serverDesc.setText(getServerDesc(val));
                settings.setDownloadServer(val);
            }
        });
        serverSettingsCard.getChildren().addAll(serverTitle, serverCombo, serverDesc);

        VBox languageCard = settingsCard();
        Label languageTitle = new Label(tr("Язык интерфейса", "Interface language"));
        languageTitle.setStyle("-fx-text-fill: rgba(255,255,255,0.7); -fx-font-size: 13px;");
        ComboBox<String> languageCombo = new ComboBox<>();
        // Items are language codes; the converter shows "English" for "en" and "Русский" for
        // anything else.
        languageCombo.getItems().addAll("ru", "en");
        languageCombo.setConverter(new javafx.util.StringConverter<>() {
            @Override
            public String toString(String value) {
                if ("en".equals(value))
                    return "English";
                return "Русский";
            }

            @Override
            public String fromString(String value) {
                return value;
            }
        });
        languageCombo.setValue(settings.language());
        languageCombo.setMaxWidth(Double.MAX_VALUE);
        languageCombo.setStyle(comboStyle);
        VBox.setMargin(languageCombo, new Insets(10, 0, 0, 0));
        languageCombo.focusedProperty().addListener((obs, o, focused) ->
            languageCombo.setStyle(focused ? comboFocusStyle : comboStyle));
        Label languageDesc = new Label();
        languageDesc.setStyle("-fx-text-fill: rgba(255,255,255,0.3); -fx-font-size: 11px;");
        languageDesc.setWrapText(true);
        languageDesc.setManaged(false);
        languageDesc.setVisible(false);
        VBox.setMargin(languageDesc, new Insets(4, 0, 0, 0));
        // Ignores the current language. While a launch or game is active the choice is reverted
        // with runLater, outside this change event, and a yellow note is shown; the revert fires
        // this listener again with the saved language, which returns at the first check.
        languageCombo.getSelectionModel().selectedItemProperty().addListener((obs, old, val) -> {
            if (val == null || val.equals(settings.language()))
                return;
            if (launchStarting || gameRunning || activeLauncher != null) {
                Platform.runLater(() -> languageCombo.setValue(old));
                languageDesc.setText(tr("Сначала завершите запуск или закройте игру.",
                                        "Finish launching or close the game first."));
                languageDesc.setStyle("-fx-text-fill: " + C_YELLOW + "; -fx-font-size: 11px;");
                languageDesc.setManaged(true);
                languageDesc.setVisible(true);
                return;
            }
            // Order: save the choice, switch I18n, keep the typed username, force the settings
            // tab, then rebuild. The rebuild replaces the scene, including this ComboBox.
            settings.setLanguage(val);
            I18n.setLanguage(val);
            draftUsername = currentNickField != null ? currentNickField.getText() : null;
            activeTabIndex = 1;
            renderUI(stage, false);
        });
        languageCard.getChildren().addAll(languageTitle, languageCombo, languageDesc);

        body.getChildren().addAll(ramCard, dirSettingsCard, javaSettingsCard, serverSettingsCard, languageCard);

        // The settings body scrolls vertically only; fitting to width lets the cards follow the
        // window width.
        ScrollPane scrollPane = new ScrollPane(body);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
        VBox.setVgrow(scrollPane, Priority.ALWAYS);
        tab.getChildren().addAll(topbar, scrollPane);
        return tab;
    }

    /**
     * Builds the Java card. A blank javaPath means automatic search; a non-blank one is a manually
     * chosen executable that must report feature version 21.
     */
    private VBox buildJavaCard(Stage stage, String buttonStyle, String buttonHoverStyle) {
        VBox card = settingsCard();
        Label title = new Label(tr("Java для запуска игры", "Java for running the game"));
        title.setStyle("-fx-text-fill: rgba(255,255,255,0.7); -fx-font-size: 13px;");

        // The stored path is shown as is, or "Automatic" when it is blank.
        Label selected = new Label(javaPath.isBlank()
            ? tr("Автоматически", "Automatic")
            : javaPath);
        selected.setWrapText(true);
        selected.setMaxWidth(Double.MAX_VALUE);
        selected.setStyle(
            "-fx-text-fill: rgba(255,255,255,0.75);" +
            "-fx-font-size: 12px;" +
            "-fx-background-color: rgba(0,0,0,0.25);" +
            "-fx-background-radius: 6;" +
            "-fx-padding: 8 10;");
        VBox.setMargin(selected, new Insets(8, 0, 10, 0));

        Label description = new Label();
        description.setWrapText(true);
        description.setStyle("-fx-text-fill: rgba(255,255,255,0.3); -fx-font-size: 11px;");
        VBox.setMargin(description, new Insets(8, 0, 0, 0));

        HBox buttons = new HBox(10);
        Button chooseButton = new Button();
        chooseButton.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(chooseButton, Priority.ALWAYS);
        Group folderIcon = svgIcon(
            "M10 4H4c-1.1 0-1.99.9-1.99 2L2 18c0 1.1.9 2 2 2h16c1.1 0 2-.9 2-2V8c0-1.1-.9-2-2-2h-8l-2-2z",
            15, C_PURPLE_MID);
        Label chooseLabel = new Label(tr("Выбрать java...", "Choose java..."));
        chooseLabel.setStyle("-fx-text-fill: " + C_PURPLE_MID + "; -fx-font-size: 13px;");
        chooseLabel.setMouseTransparent(true);
        HBox chooseContent = new HBox(8, folderIcon, chooseLabel);
        chooseContent.setAlignment(Pos.CENTER_LEFT);
        chooseContent.setMouseTransparent(true);
        chooseButton.setGraphic(chooseContent);
        chooseButton.setStyle(buttonStyle);
        chooseButton.setOnMouseEntered(e -> chooseButton.setStyle(buttonHoverStyle));
        chooseButton.setOnMouseExited(e -> chooseButton.setStyle(buttonStyle));

        Button autoButton = new Button(tr("Авто", "Auto"));
        autoButton.setMaxWidth(Double.MAX_VALUE);
        autoButton.setStyle(buttonStyle);
        autoButton.setOnMouseEntered(e -> autoButton.setStyle(buttonHoverStyle));
        autoButton.setOnMouseExited(e -> autoButton.setStyle(buttonStyle));

        chooseButton.setOnAction(e -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle(tr("Выберите исполняемый файл java",
                                "Choose the java executable"));
            // On Windows the picker shows only .exe files; elsewhere it offers "java" and "*"
            // patterns because the executable has no extension.
            chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter(
                    tr("Исполняемый файл java", "Java executable"),
                    isWindowsOs() ? java.util.List.of("*.exe") : java.util.List.of("java", "*")));

            // The picker starts in the folder of the current executable when that folder still
            // exists.
            File current = javaPath.isBlank() ? null : new File(javaPath).getParentFile();
            if (current != null && current.isDirectory())
                chooser.setInitialDirectory(current);
            File file = chooser.showOpenDialog(stage);
            if (file == null)
                return;

            // The chosen file is probed for its Java feature version. A negative result means it
            // is not a usable executable; any version other than 21 is rejected, and javaPath is
            // left as it was. For example a Java 17 binary shows "Found Java 17, but the game
            // requires Java 21." in red.
            int feature = JavaFinder.detectFeatureVersion(file.toPath());
            if (feature != 21) {
                description.setText(feature < 0
                    ? tr("Это не рабочий исполняемый файл java.",
                         "This is not a working java executable.")
                    : tr("Найдена Java " + feature + ", а игре требуется Java 21.",
                         "Found Java " + feature + ", but the game requires Java 21."));
                description.setStyle("-fx-text-fill: " + C_RED + "; -fx-font-size: 11px;");
                return;
            }

            // Only an accepted Java 21 executable is stored and shown.
            javaPath = file.getAbsolutePath();
            settings.setJavaPath(javaPath);
            selected.setText(javaPath);
            description.setText(tr("Java 21 выбрана вручную.",
                                   "Java 21 selected manually."));
            description.setStyle("-fx-text-fill: " + C_GREEN + "; -fx-font-size: 11px;");
        });

        // Clears the manual path, saves the empty value and starts a new automatic search.
        autoButton.setOnAction(e -> {
            javaPath = "";
            settings.setJavaPath("");
            selected.setText(tr("Автоматически", "Automatic"));
            refreshAutoJavaStatus(description);
        });

        buttons.getChildren().addAll(chooseButton, autoButton);
        card.getChildren().addAll(title, selected, buttons, description);

        // The initial status: a blank path starts the asynchronous search; a stored path is probed
        // while the card is built and shown green if it is Java 21, otherwise yellow, with the
        // path kept either way.
        if (javaPath.isBlank()) {
            refreshAutoJavaStatus(description);
        } else {
            int feature = JavaFinder.detectFeatureVersion(Path.of(javaPath));
            if (feature == 21) {
                description.setText(tr("Java 21 выбрана вручную.",
                                       "Java 21 selected manually."));
                description.setStyle("-fx-text-fill: " + C_GREEN + "; -fx-font-size: 11px;");
            } else {
                description.setText(tr("Выбранный путь сейчас недоступен или это не Java 21. Проверьте настройку.",
                                       "The selected path is currently unavailable or is not Java 21. Please check the setting."));
                description.setStyle("-fx-text-fill: " + C_YELLOW + "; -fx-font-size: 11px;");
            }
        }

        return card;
    }

    /**
     * Shows a searching note at once, then runs the search on the scheduler thread so the window
     * stays responsive.
     */
    private void refreshAutoJavaStatus(Label description) {
        description.setText(tr("Автоматически: идёт поиск Java 21...",
                               "Automatic: searching for Java 21..."));
        description.setStyle("-fx-text-fill: rgba(255,255,255,0.3); -fx-font-size: 11px;");

        scheduler.execute(() -> {
            JavaFinder.Found found = JavaFinder.findRequiredJava();
            Platform.runLater(() -> {
                // A result that arrives after the user picked a manual path is dropped, so it
                // cannot overwrite the manual status.
                if (!javaPath.isBlank()) return;
                if (found != null) {
                    description.setText(tr("Автоматически: найдена Java 21 (" + found.executable() + ").",
                                           "Automatic: found Java 21 (" + found.executable() + ")."));
                    description.setStyle("-fx-text-fill: " + C_GREEN + "; -fx-font-size: 11px;");
                } else {
                    description.setText(tr("Автоматически: Java 21 в системе не найдена. Установите её или укажите путь вручную.",
                                           "Automatic: Java 21 was not found on this system. Install it or set the path manually."));
                    description.setStyle("-fx-text-fill: " + C_YELLOW + "; -fx-font-size: 11px;");
                }
            });
        });
    }

    private boolean isWindowsOs() {
        // Case-insensitive check for "win" in os.name, with an empty default when the property is
        // absent.
        return System.getProperty("os.name", "")
                .toLowerCase(java.util.Locale.ROOT)
                .contains("win");
    }

    //  Вспомогательные методы 

    private String getRamColor(int gb, int safeMax) {
        // A value equal to the safe maximum still counts as safe.
        return gb <= safeMax ? C_PURPLE_MID : C_YELLOW;
    }

    private String getRamHint(int gb, int safeMax, int hardMax) {
        // Three bands. For example with a safe maximum of 8 and a hard maximum of 12: 6 gives no
        // hint, 10 gives "Above safe maximum (8 GB)", 14 gives "Limit exceeded!".
        if (gb <= safeMax)
            return "";
        if (gb <= hardMax) {
            return tr("Выше безопасного максимума (", "Above safe maximum (")
                    + gb(safeMax)
                    + ")";
        }
        return tr("Превышен лимит!", "Limit exceeded!");
    }

    private String getRamHintColor(int gb, int safeMax, int hardMax) {
        // Same bands as getRamHint: green up to the safe maximum, yellow up to the hard maximum,
        // red above it.
        if (gb <= safeMax) return "-fx-text-fill: " + C_GREEN + ";";
        if (gb <= hardMax) return "-fx-text-fill: " + C_YELLOW + ";";
        return "-fx-text-fill: " + C_RED + ";";
    }

    private String getServerDesc(String server) {
        // Matches the stored Russian keys; anything else, including the automatic key, gets the
        // primary-then-fallback description.
        return switch (server) {
            case "Официальный" -> tr("Использовать только основной сервер обновлений.",
                                     "Use only the primary update server.");
            case "Запасной" -> tr("Использовать только резервный сервер.",
                                  "Use only the fallback server.");
            default -> tr("Сначала основной сервер, затем резервный.",
                          "Try the primary server, then the fallback server.");
        };
    }

    private String versionDisplayName(String value) {
        // A null value renders as an empty string, which keeps an empty ComboBox blank.
        if (value == null) return "";
        // DEFAULT_VERSION shows as "Latest"; every other version shows as its own name followed by
        // " (stable)".
        return ModUpdater.DEFAULT_VERSION.equals(value)
            ? tr("Latest (новая)", "Latest")
            : value + " (stable)";
    }

    private String serverDisplayName(String value) {
        // Maps stored keys to localized names, falling back to the automatic name for any other
        // value.
        return switch (value) {
            case "Официальный" -> tr("Официальный", "Primary");
            case "Запасной" -> tr("Запасной", "Fallback");
            default -> tr("Авто", "Automatic");
        };
    }

    private HBox makeInfoCard(String label, Label valueNode) {
        // The value label is the live shared one, so updates from the settings tab show here. The
        // wrapper HBox and both grow settings let the card fill its grid cell.
        VBox card = new VBox(4);
        card.setPadding(new Insets(12, 13, 12, 13));
        card.getStyleClass().add("surface-card");
        Label lbl = new Label(label);
        lbl.setStyle("-fx-text-fill: rgba(255,255,255,0.3);" +
                     "-fx-font-size: 10px; -fx-font-weight: bold;");
        card.getChildren().addAll(lbl, valueNode);
        HBox w = new HBox(card); HBox.setHgrow(card, Priority.ALWAYS); HBox.setHgrow(w, Priority.ALWAYS);
        return w;
    }

    private HBox staticOptCard(String label, String value) {
        VBox card = new VBox(4);
        card.setPadding(new Insets(12, 13, 12, 13));
        card.getStyleClass().add("surface-card");
        // Unlike makeInfoCard, the title is upper-cased here and the value is fixed text.
        Label lbl = new Label(label.toUpperCase());
        lbl.setStyle("-fx-text-fill: rgba(255,255,255,0.3);" +
                     "-fx-font-size: 10px; -fx-font-weight: bold;");
        Label val = new Label(value);
        val.setStyle("-fx-text-fill: rgba(255,255,255,0.75);" +
                     "-fx-font-size: 13px; -fx-font-weight: bold;");
        card.getChildren().addAll(lbl, val);
        HBox w = new HBox(card); HBox.setHgrow(card, Priority.ALWAYS); HBox.setHgrow(w, Priority.ALWAYS);
        return w;
    }

    private VBox settingsCard() {
        // Common padding and style class for every settings card; callers add the children.
        VBox card = new VBox(); card.setPadding(new Insets(17));
        card.getStyleClass().add("surface-card");
        return card;
    }

    private String shortenPath(String path) {
        // Paths up to 18 characters are shown whole; longer ones keep the last 15 after "...",
        // always 18 characters. For example "/home/user/games/fv1" (20 characters) becomes
        // ".../user/games/fv1".
        if (path.length() <= 18) return path;
        return "..." + path.substring(path.length() - 15);
    }

    private void loadSavedUsername(TextField nickField) {
        String savedUsername = settings.username();
        // An empty saved name leaves the field blank so the prompt text shows.
        if (!savedUsername.isEmpty()) nickField.setText(savedUsername);
    }

    private void saveUsername(String username) {
        settings.setUsername(username);
    }

    // СИСТЕМНЫЙ ТРЕЙ 

    private void initSystemTray(Stage stage) {
        // When the tray is unsupported, the image is missing or setup throws, trayIcon stays null
        // and minimizeToTray iconifies instead. The menu labels are set once here and a language
        // rebuild does not change them.
        if (!SystemTray.isSupported()) return;
        try {
            systemTray = SystemTray.getSystemTray();
            java.awt.Image trayImage = loadTrayImage();
            if (trayImage == null) return;
            PopupMenu popup = new PopupMenu();
            MenuItem openItem = new MenuItem(tr("Открыть", "Open"));
            // AWT listeners run on the AWT event thread, so the work is posted to the FX thread.
            openItem.addActionListener(e -> Platform.runLater(() -> restoreFromTray(stage)));
            popup.add(openItem);
            MenuItem exitItem = new MenuItem(tr("Выход", "Exit"));
            // Same shutdown steps as the window close handler, except that the window size is not
            // saved here.
            exitItem.addActionListener(e -> Platform.runLater(() -> {
                MinecraftLauncher l = activeLauncher;
                if (l != null) l.requestCancel();
                removeTrayIcon(); scheduler.shutdownNow(); Platform.exit(); System.exit(0);
            }));
            popup.add(exitItem);
            trayIcon = new TrayIcon(trayImage, LauncherConfig.APP_NAME, popup);
            trayIcon.setImageAutoSize(true);
            // A left click restores the window; the popup menu handles the other button.
            trayIcon.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                    if (e.getButton() == java.awt.event.MouseEvent.BUTTON1)
                        Platform.runLater(() -> restoreFromTray(stage));
                }
            });
        } catch (Exception e) {
            System.err.println("Не удалось инициализировать системный трей: " + e.getMessage());
            systemTray = null; trayIcon = null;
        }
    }

    private java.awt.Image loadTrayImage() {
        // The tray needs a java.awt.Image, so the same icon resource is loaded again through AWT;
        // any failure returns null.
        try {
            java.net.URL url = getClass().getResource("/assets/icon.png");
            if (url == null) return null;
            return Toolkit.getDefaultToolkit().createImage(url);
        } catch (Exception e) { return null; }
    }

    private void minimizeToTray(Stage stage) {
        // Without a tray the window is only iconified. With one, the icon is added once and the
        // stage is hidden; implicit exit is off, so hiding does not end the application.
        if (systemTray == null || trayIcon == null) { stage.setIconified(true); return; }
        try {
            if (!trayIconVisible) { systemTray.add(trayIcon); trayIconVisible = true; }
            stage.hide();
        } catch (AWTException e) {
            System.err.println("Не удалось свернуть лаунчер в трей: " + e.getMessage());
            stage.setIconified(true);
        }
    }

    private void restoreFromTray(Stage stage) {
        // Works whether the window was hidden into the tray or only iconified: removes the icon,
        // shows and de-iconifies the stage, then brings it to the front.
        removeTrayIcon(); stage.show(); stage.setIconified(false);
        stage.toFront(); stage.requestFocus();
    }

    private void removeTrayIcon() {
        // Does nothing unless the icon is currently shown, so it is safe to call from every exit
        // and restore path.
        if (systemTray != null && trayIcon != null && trayIconVisible) {
            systemTray.remove(trayIcon); trayIconVisible = false;
        }
    }

    // ИКОНКА 

    private Image loadAppIcon() {
        try {
            // Loads at original size with background loading off, so isError is already final when
            // checked; callers treat null as having no icon.
            java.net.URL iconUrl = getClass().getResource("/assets/icon.png");
            if (iconUrl == null) { System.err.println("Не найдена иконка /assets/icon.png"); return null; }
            Image image = new Image(iconUrl.toExternalForm(), 0, 0, true, true, false);
            return image.isError() ? null : image;
        } catch (Exception e) { System.err.println("Не удалось загрузить иконку: " + e.getMessage()); return null; }
    }

    private void showAboutDialog(Stage owner) {
        // The dialog pane has its own scene, so the stylesheet is added to it separately.
        // showAndWait blocks this handler until the dialog closes.
        Alert dialog = new Alert(Alert.AlertType.INFORMATION);
        dialog.initOwner(owner);
        dialog.setTitle(tr("О ", "About ") + LauncherConfig.APP_NAME);
        dialog.setHeaderText(LauncherConfig.APP_NAME + " " + LauncherConfig.LAUNCHER_VERSION);
        dialog.setContentText(tr("Лаунчер Kestrelworks для запуска и обновления FV.",
                                 "Kestrelworks launcher for starting and updating FV."));
        java.net.URL css = getClass().getResource("/launcher.css");
        if (css != null) dialog.getDialogPane().getStylesheets().add(css.toExternalForm());
        dialog.getDialogPane().getStyleClass().add("launcher-dialog");
        if (appIcon != null) {
            ImageView iv = new ImageView(appIcon);
            iv.setFitWidth(56); iv.setFitHeight(56);
            iv.setPreserveRatio(true); iv.setSmooth(true);
            dialog.setGraphic(iv);
        }
        dialog.showAndWait();
    }

    /**
     * Resize events are debounced. A drag that fires many size changes writes the settings once,
     * 350 ms after the last change. The size is read on the FX thread when the write runs: the
     * stage size changes before the scene takes its new size.
     */
    private void scheduleWindowSizeSave(Stage stage) {
        // cancel(false) drops a pending save without interrupting one already handed to the FX
        // thread.
        if (windowSaveFuture != null && !windowSaveFuture.isDone())
            windowSaveFuture.cancel(false);
        windowSaveFuture = scheduler.schedule(() -> Platform.runLater(() -> {
            Scene scene = stage.getScene();
            double width = scene != null ? scene.getWidth() : stage.getWidth();
            double height = scene != null ? scene.getHeight() : stage.getHeight();
            settings.setWindowSize(width, height);
        }), 350, TimeUnit.MILLISECONDS);
    }

    private void updateLaunchButtonAvailability() {
        if (globalLaunchBtn == null) return;
        // Enabled only when no launch is starting, no launcher is active and no game is running;
        // for example during a running game the button stays disabled and dimmed to 0.5.
        boolean available = !gameRunning && !launchStarting && activeLauncher == null;
        globalLaunchBtn.setDisable(!available);
        globalLaunchBtn.setOpacity(available ? 1.0 : 0.5);
    }

    /**
     * A no-op until buildPlayTab replaces it. It is read only after the play tab exists, so its
     * position among the methods does not matter.
     */
    private Runnable loadVersionsHook = () -> {};

    private String readableError(Exception e) {
        // Walks to the deepest cause, stopping if a throwable is its own cause.
        Throwable cause = e;
        while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
        // A blank message is replaced with the exception's simple class name; for example a
        // wrapper around an IOException "Connection refused" gives "Error: Connection refused".
        String text = cause.getMessage();
        if (text == null || text.isBlank()) text = cause.getClass().getSimpleName();
        // Texts over 500 characters are cut to 497 plus "...", exactly 500.
        if (text.length() > 500) text = text.substring(0, 497) + "...";
        return tr("Ошибка: ", "Error: ") + text;
    }
}
