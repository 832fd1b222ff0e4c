/**
 * Daemon thread that sleeps the given milliseconds and then calls tick on its target once. An
 * interrupt ends the sleep early, but tick still runs. As a daemon, it does not keep the JVM
 * alive.
 */
class Timer extends Thread
{
    private Timed target;
    private int interval;
    Timer(Timed target, int millis)
    {
        this.target = target;
        interval = millis;
        setDaemon(true);
    }

    public void run()
    {
        try
        {
            sleep(interval);
        }
        catch(InterruptedException ignore) {}
        target.tick(this);
    }
}
