// Stand-in for the Tencent XG push SDK's XGPushClickedResult.
package com.tencent.android.tpush;

public class XGPushClickedResult {
}
