/*
 * Routes one item's metadata fetch result to Radio234040. Loaded stats go to showTrackInfo, and
 * some error codes store the string in lastBadHtml.
 */
package com.brisarix;

final class Radio234040MetadataCallback implements MetadataFetchTask.LoadCallback {
   final Radio234040 activity;
   final AudioItem item;

   Radio234040MetadataCallback(Radio234040 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(StreamStats metadata) {
      this.activity.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String html, int code) {
      // -3 and -1 run the assignment and then fall into the empty default; every other code does
      // nothing.
      switch(code) {
      case -3:
      case -1:
         this.activity.lastBadHtml = html;
      default:
      }
   }
}
