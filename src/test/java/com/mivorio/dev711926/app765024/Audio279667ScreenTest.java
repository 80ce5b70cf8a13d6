package com.mivorio.dev711926.app765024;

/** Audio279667: its playlist is expanded from an M3U by its playlist manager. */
public class Audio279667ScreenTest extends AudioScreenTest<Audio279667>
{
    public Audio279667ScreenTest()
    {
        // The trailing strings are the track titles expected, in list order.
        super(Audio279667.class, Audio279669.class, R.string.Audio279667_activity_title, true,
              "Tone 1", "Tone 2", "Tone 3", "Bell");
    }
}
