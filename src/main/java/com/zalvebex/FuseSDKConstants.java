package com.zalvebex;

/**
 Reward ad configuration keys which can be used in session options object.
 */
public class FuseSDKConstants
{
    /**
     Boolean. If the value associated to this key is set to YES, show a pre rolled window.
     */
    public final static String FuseRewardedAdOptionKey_ShowPreRoll = "FuseRewardedAdOptionKey_ShowPreRoll";
    /**
     Boolean. If the value associated to this key is set to YES, show a post rolled window.
     */
    public final static String FuseRewardedAdOptionKey_ShowPostRoll = "FuseRewardedAdOptionKey_ShowPostRoll";
    /**
     String. This key can be used to change preroll accept text.
     */
    public final static String FuseRewardedOptionKey_PreRollYesButtonText = "FuseRewardedOptionKey_PreRollYesButtonText";
    /**
     String. This key can be used to change preroll decline text.
     */
    public final static String FuseRewardedOptionKey_PreRollNoButtonText = "FuseRewardedOptionKey_PreRollNoButtonText";
    /**
     String. This key can be used to change post roll continue text.
     */
    public final static String FuseRewardedOptionKey_PostRollContinueButtonText = "FuseRewardedOptionKey_PostRollContinueButtonText";
    /**
     Boolean. When set to true, click URLs are returned via {@link FuseSDKListener#handleAdClickWithUrl(String)}
     so the implementer can open them.
     */
    public final static String FuseConfigurationKey_HandleAdUrls = "FuseSDKOption_HandleAdURLs";
    /**
     String. This key can be used to determine what color the container activity of the ad is.
     */
    public final static String FuseConfigurationKey_ContainerActivityBackgroundColor = "FuseSDKOption_ContainerBackgroundColor";
}
