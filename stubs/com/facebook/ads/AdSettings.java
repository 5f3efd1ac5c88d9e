// Stand-in for Meta Audience Network's AdSettings (the ad SDK cannot run here): remembers the data
// processing options it is given.
package com.facebook.ads;

public class AdSettings
{
    private static String[] sDataProcessingOptions = new String[0];

    public static void setDataProcessingOptions(String[] options, int country, int state)
    {
        sDataProcessingOptions = options;
    }

    public static String[] getDataProcessingOptions()
    {
        return sDataProcessingOptions;
    }
}
