/*
 * Runs the MIDlet lifecycle: the constructor gets the Display, builds the GameDisplay canvas and
 * starts its game thread, which then runs before startApp shows the canvas. pauseApp hides the
 * canvas, and destroyApp stops the game before quitting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

    /**
     * canvas 画布对象
     */
    public static GameDisplay canvas;
    /**
     * display 显示器；{方法：getDisplay(MIDlet ) 返回显示器；
     * getCurrent() 返回当前正在显示的 Displayable 对象；
     * setCurrent(Displayable nextDisplayable) 立即切换至给定的 Displayable}
     */
    public static Display display;
    //MID程序启动对象
    private static MIDlet midlet;

    public final void startApp() {
        // If the constructor's try block failed, canvas is still null here.
        display.setCurrent(canvas);
    }

    public final void pauseApp() {
        // The null check covers a canvas that failed to build.
        if (canvas != null) {
            canvas.hideNotify();
        }
        this.notifyPaused();
    }

    public final void destroyApp(boolean flag) {
        // The game is stopped before the display is cleared and the app reports it is destroyed.
        GameDisplay.stopGame();
        display.setCurrent(null);
        notifyDestroyed();
    }

    public final void exit() {
        destroyApp(false);
    }

    /**
     * MIDlet类构造器
     */
    public GameMidlet() {
        midlet = this;
        //通过MID实例创建一个显示器
        display = Display.getDisplay(this);
        try {
            //创建窗口
            canvas = new GameDisplay(this);
            GameDisplay.gameThread.start();
        } catch (Exception exception) {
            // Failures are only printed, so the MIDlet still starts.
            exception.printStackTrace();
        }
    }
}
