package com.brisarix;

final class Radio234040Closure15 implements MetadataFetcher.Listener {
   final Radio234040 activity;
   final AudioItem item;

   Radio234040Closure15(Radio234040 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(Metadata metadata) {
      Radio234040.access$3100(this.activity, this.item, metadata);
   }

   @Override
   public final void onError(String html, int code) {
      switch(code) {
      case -3:
      case -1:
         this.activity.lastBadHtml = html;
      default:
      }
   }
}
