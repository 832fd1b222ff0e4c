/**
 * Callback for Timer: tick runs once on the timer thread after the delay and receives that timer.
 */
interface Timed
{
    void tick(Timer timer);
}
