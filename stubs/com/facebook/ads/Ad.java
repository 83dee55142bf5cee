// Stand-in for the Facebook Audience Network ad type that its listener is handed.
package com.facebook.ads;

public interface Ad {
}
