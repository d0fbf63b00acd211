/*
 * Four fixed ways to share: email, Facebook, SMS and Twitter.
 */
package com.fenrerel.roadbuddy.Enums;

public enum ShareType {

	ShareTypeEmail,
	ShareTypeFacebook,
	ShareTypeSMS,
	ShareTypeTwitter,

}
