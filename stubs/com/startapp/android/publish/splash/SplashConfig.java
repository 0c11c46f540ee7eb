// Stand-in for the StartApp ad SDK's splash settings: it only keeps the theme.
package com.startapp.android.publish.splash;

public class SplashConfig
{
    public enum Theme
    {
        DEEP_BLUE
    }

    private Theme theme;

    public SplashConfig setTheme(Theme theme)
    {
        this.theme = theme;
        return this;
    }
}
