// Stand-in for the Tencent XG push SDK's XGPushShowedResult.
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
