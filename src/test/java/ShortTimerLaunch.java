/** Starts SQLGrinder as SGApplication.main does, with the unregistered text shown one second (not five minutes)
    after the user switches to another program. */
class ShortTimerLaunch {
    public static void main(String[] args) {
        // One second instead of five minutes, set before main starts.
        AppDelegate.UNREG_TIMER_VALUE = 1;
        SGApplication.main(args);
    }
}
