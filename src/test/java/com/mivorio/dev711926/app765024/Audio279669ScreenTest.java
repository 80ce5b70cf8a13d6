package com.mivorio.dev711926.app765024;

/** Audio279669: its playlist is built straight from its track resources. */
public class Audio279669ScreenTest extends AudioScreenTest<Audio279669>
{
    public Audio279669ScreenTest()
    {
        // The trailing strings are the track titles expected, in list order.
        super(Audio279669.class, Audio279667.class, R.string.Audio279669_activity_title, false,
              "Beep", "Chirp", "Buzz");
    }
}
