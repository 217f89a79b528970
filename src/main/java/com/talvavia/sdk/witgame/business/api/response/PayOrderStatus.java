package com.talvavia.sdk.witgame.business.api.response;

import com.talvavia.sdk.witgame.business.net.response.ApiResult;

/**
 * The answer to a pay order query: a success when the order is paid.
 */
public class PayOrderStatus extends ApiResult {
}
