/*
 * Carries the outcome of an SDK call as three immutable values: a numeric category from the
 * constants below, a finer Code naming where and why it failed, and a message. Success is judged
 * by the category alone, so a result built with SUCCESS is a success whatever its Code. toJson and
 * toString render all three values for callers and logs.
 */
package com.galvivo;

import org.json.JSONObject;

/**
 * The result of an SDK API call: an error category (int), a detailed code and a message.
 */
public class ResultAPI {
    /**
     * Categories are zero for success and negative for every failure. isSuccess compares only
     * against SUCCESS, so any other value is a failure, including one not listed here.
     */
    public static final int SUCCESS = 0;
    public static final int CANCELED = -1;
    public static final int INVALID_PARAM = -2;
    public static final int NOT_SUPPORTED = -3;
    public static final int INVALID_SESSION = -4;
    public static final int NETWORK = -5;
    public static final int RESPONSE_FAIL = -6;
    public static final int IN_PROGRESS = -7;
    public static final int NEED_INITIALIZE = -8;
    public static final int NEED_RESTORE = -9;
    public static final int RESTORE_NOT_OWNED = -10;
    public static final int ITEM_PENDING = -11;
    public static final int UNKNOWN = -12;

    /**
     * The detailed code is independent of the category; for example, SocialV4 and DeviceManagement
     * both pair AuthUserCanceled with CANCELED. toJson writes name(), so renaming a constant
     * changes the JSON.
     */
    public enum Code {
        Success,
        CommonUnknown,
        AuthInvalidServerResponse,
        AuthInvalidUser,
        AuthNetworkErrorRequestAdultConfirm,
        AuthServerResponseNotSuccessful,
        AuthUserCanceled,
        AuthV4AlreadyAuthorized,
        AuthV4AppleCancel,
        AuthV4AppleResponseError,
        AuthV4ConflictPlayer,
        AuthV4HelperImplifiedLoginFail,
        AuthV4HIVEInvalidParam,
        AuthV4HuaweiInProgress,
        AuthV4HuaweiInvalidParam,
        AuthV4HuaweiLoginCancel,
        AuthV4HuaweiNetworkError,
        AuthV4HuaweiNotInitialized,
        AuthV4HuaweiResponseError,
        AuthV4InvalidResponseData,
        AuthV4LineCancel,
        AuthV4LineInvalidParam,
        AuthV4LineNetworkError,
        AuthV4LineResponseError,
        AuthV4NotInitialized,
        AuthV4NotSupportedProviderType,
        AuthV4ServerResponseError,
        AuthV4PlayerChange,
        AuthV4PlayerResolved,
        AuthV4ProviderMissingKey,
        AuthV4ProviderNotSupportGetFriends,
        IAPCancelPayment,
        IAPEmptyMarketURL,
        IAPEmptyProduct,
        IAPFailMarketInitialize,
        IAPFailPayment,
        IAPFailRestore,
        IAPInProgressMarketSelection,
        IAPInProgressPurchasing,
        IAPInProgressRestoring,
        IAPInvalidParamEmptyMarketPID,
        IAPInvalidParamLocationCode,
        IAPLebiRestoreNetworkError,
        IAPMarketNotSupportedAPI,
        IAPNeedLogin,
        IAPNeedRestore,
        IAPNeedShopInitialize,
        IAPNetworkError,
        IAPNotInitialize,
        IAPNotSelectedMarket,
        IAPNotSupportedMarket,
        IAPNothingToRestore,
        IAPPlayStoreQueryInventoryFail,
        IAPPlayStoreSetupFail,
        IAPPurchaseParamJsonException,
        IAPShopInfoParamJsonException,
        IAPV4CancelPayment,
        IAPV4EmptyParamMarketPID,
        IAPV4FailMarketConnect,
        IAPV4FailPayment,
        IAPV4FailToRestore,
        IAPV4FinishMarketPidEmpty,
        IAPV4InProgressPurchasing,
        IAPV4NeedRestore,
        IAPV4NothingToRestore,
        IAPV4PlayStorePending,
        IAPV4ProductNotExist,
        IAPV4ResponseError,
        PlatformHelperOSVersionNotSupported
    }

    private final int errorCode;
    private final Code code;
    private final String message;

    /**
     * The default result is a success with an empty message, which callers hand back when nothing
     * went wrong.
     */
    public ResultAPI() {
        this(SUCCESS, Code.Success, "");
    }

    public ResultAPI(int errorCode, Code code) {
        this(errorCode, code, "");
    }

    /**
     * A null message becomes an empty string, so getMessage and getErrorMessage never return null.
     */
    public ResultAPI(int errorCode, Code code, String message) {
        this.errorCode = errorCode;
        this.code = code;
        this.message = message == null ? "" : message;
    }

    public int getErrorCode() { return errorCode; }

    public Code getCode() { return code; }

    public String getMessage() { return message; }

    /**
     * Returns the same value as getMessage.
     */
    public String getErrorMessage() { return message; }

    public boolean isSuccess() { return errorCode == SUCCESS; }

    public boolean isFailure() { return !isSuccess(); }

    /**
     * Builds {"errorCode","code","message"}, for example
     * {"errorCode":-5,"code":"AuthServerResponseNotSuccessful","message":"..."}. An exception
     * while putting is swallowed, and the object keeps whatever keys were put before it.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("errorCode", errorCode).put("code", code.name()).put("message", message);
        } catch (Exception ignored) {
        }
        return json;
    }

    @Override
    public String toString() {
        // The Code prints as its constant name, for example "ResultAPI(-1, AuthUserCanceled, no
        // photo picked)".
        return "ResultAPI(" + errorCode + ", " + code + ", " + message + ")";
    }
}
