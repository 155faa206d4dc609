/*
 * Exception whose message carries the WeChat response's errCode and errStr.
 */
package app.wechat.callback

import com.tencent.mm.opensdk.modelbase.BaseResp

internal class WechatErrorException(resp: BaseResp) : Exception(
    "error from wechat, code:${resp.errCode}, msg:${resp.errStr}"
)
