package com.velnovo.laoshibang.component.qrscan;

/** The source from which the QRScanner app was launched. */
enum IntentSource {
	
	  /**
	   * Values other than NONE name the recognised launch paths; NONE covers every other case.
	   */
	  NATIVE_APP_INTENT,
	  PRODUCT_SEARCH_LINK,
	  ZXING_LINK,

	  /** From no identified source */
	  NONE,

}
