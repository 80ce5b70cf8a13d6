package com.mivorio.dev711926.app765024;

/** Audio279670: its playlist is built directly from its track arrays. */
public class Audio279670ScreenTest extends AudioScreenTest<Audio279670>
{
    public Audio279670ScreenTest()
    {
        // The trailing strings are the track titles expected, in list order.
        super(Audio279670.class, Audio279667.class, R.string.Audio279670_activity_title, false,
              "Ding", "Dong", "Blip");
    }
}
