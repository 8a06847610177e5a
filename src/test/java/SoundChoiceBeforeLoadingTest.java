import org.junit.Test;

/** A quick player on a slow phone: the sound choice comes in while the base resources still load. */
public class SoundChoiceBeforeLoadingTest {
    @Test
    @SuppressWarnings("deprecation")
    public void theSplashesStillFollowOnceLoadingEnds() throws Exception {
        Thread loader = null;
        // Held, the resources' lock stops the start-up thread at its first load; suspended, it
        // stays there while the menus go on
        synchronized (ResourceCache.class) {
            Phone.start();
            while (loader == null) {
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    for (StackTraceElement frame : thread.getStackTrace()) {
                        if (frame.getMethodName().equals("handleLifecycle")
                                && thread.getState() == Thread.State.BLOCKED) {
                            loader = thread;
                        }
                    }
                }
            }
            loader.suspend();
        }
        Phone.menu("Language");
        Phone.press(Phone.FIRE);
        Phone.menu("Sound on?");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the progress panel", () -> Display.getCurrent() instanceof ProgressPanel);
        loader.resume();
        Phone.menu("Main menu");
    }
}
