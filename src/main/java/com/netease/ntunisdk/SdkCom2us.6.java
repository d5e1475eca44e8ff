package com.netease.ntunisdk;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.galvivo.AuthV4;
import com.galvivo.IAPV4;
import com.galvivo.ResultAPI;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkCom2us extends SdkBase {
    private boolean isMarketConnect = false;

    private Map<String, String> receiptMap = new HashMap<>();

    /**
     * Looks up store product details for the ';'-separated skus and replies through extendFuncCall
     * with the caller's jsonString plus the result fields. itemType "subs" (any case) queries
     * subscriptions; every other value queries regular products. jsonString must parse as a JSON
     * object, or the query callback throws a RuntimeException.
     */
    private void querySkuDetails(String itemType, String skus, String jsonString)
    {
        // An empty itemType or skus ends the call with only a log line, and no reply is sent.
        if (TextUtils.isEmpty(itemType))
        {
            UniSdkUtils.d("SdkCom2us", "itemType is empty");
            return;
        }

        if (TextUtils.isEmpty(skus))
        {
            UniSdkUtils.d("SdkCom2us", "skus is empty");
            return;
        }

        // String.split drops trailing empty pieces but keeps inner ones, so "a;b;" gives [a, b]
        // while "a;;b" gives [a, , b].
        String[] skuArr = skus.split(";");
        UniSdkUtils.d("SdkCom2us", "skuArr:" + Arrays.toString(skuArr));
        ArrayList<String> skuList = new ArrayList<>();
        for (String sku : skuArr)
        {
            skuList.add(sku);
        }

        UniSdkUtils.d("SdkCom2us", "itemType:" + itemType);
        // The market is connected once and the flag is remembered. The four product-query
        // callbacks below are near copies, so a change to the reply format has to be made in all
        // four.
        if(isMarketConnect)
        {
            //query SkuDetails
            if ("subs".equalsIgnoreCase(itemType))
            {
                // The callback runs later, so jsonString and skuList are captured here and read
                // only when the store answers.
                IAPV4.getSubscriptionProductInfo((responseCode, productList, countAllEntitlements) -> {
                    UniSdkUtils.d("SdkCom2us", "responseCode:" + responseCode.getCode());
                    JSONObject obj;
                    try
                    {
                        obj = new JSONObject(jsonString);
                    }
                    catch (JSONException e)
                    {
                        throw new RuntimeException(e);
                    }
                    // A successful response with a null or empty list takes the else branch, so
                    // the reply carries no "result" key.
                    if (responseCode.isSuccess() && productList != null && !productList.isEmpty())
                    {
                        UniSdkUtils.d("SdkCom2us", "SkuDetails list size:" + productList.size());
                        List<IAPV4.IAPV4Product>  productNewList = new ArrayList<>();
                        // The loop runs over skus first, so productNewList follows the requested
                        // order. Ids are matched exactly and case-sensitively, and a sku given
                        // twice adds its product twice.
                        for(String sku : skuList)
                        {
                            for(IAPV4.IAPV4Product product : productList)
                            {
                                if(product.getMarketPid().equals(sku))
                                {
                                    UniSdkUtils.d("SdkCom2us", productList.toString());
                                    productNewList.add(product);
                                }
                            }
                        }
                        try {
                            Gson gson = new Gson();
                            // The list is serialized by Gson into one string and stored as a
                            // string value, so a reader of "result" has to parse it as JSON a
                            // second time.
                            String productListJson = gson.toJson(productList);
                            obj.put("result", productListJson);
                            obj.put("errorMsg", responseCode.getErrorMessage());
                            obj.put("errorCode", responseCode.getErrorCode());
                            // These puts overwrite any keys of the same name that the caller's
                            // jsonString already held.
                            obj.put("respCode", 0);
                            obj.put("respMsg", "success");
                            extendFuncCall(obj.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        try {
                            obj.put("errorMsg", responseCode.getErrorMessage());
                            obj.put("errorCode", responseCode.getErrorCode());
                            obj.put("respCode", 0);
                            obj.put("respMsg", "success");
                            extendFuncCall(obj.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            else
            {
                IAPV4.getProductInfo((responseCode, productList, countAllEntitlements) -> {
                    UniSdkUtils.d("SdkCom2us", "responseCode:" + responseCode.getCode());
                    JSONObject obj;
                    try
                    {
                        obj = new JSONObject(jsonString);
                    }
                    catch (JSONException e)
                    {
                        throw new RuntimeException(e);
                    }
                    if (responseCode.isSuccess() && productList != null && !productList.isEmpty())
                    {
                        UniSdkUtils.d("SdkCom2us", "SkuDetails list size:" + productList.size());
                        List<IAPV4.IAPV4Product>  productNewList = new ArrayList<>();
                        for(String sku : skuList)
                        {
                            for(IAPV4.IAPV4Product product : productList)
                            {
                                if(product.getMarketPid().equals(sku))
                                {
                                    UniSdkUtils.d("SdkCom2us", productList.toString());
                                    productNewList.add(product);
                                }
                            }
                        }
                        try {
                            Gson gson = new Gson();
                            String productListJson = gson.toJson(productList);
                            obj.put("result", productListJson);
                            obj.put("errorMsg", responseCode.getErrorMessage());
                            obj.put("errorCode", responseCode.getErrorCode());
                            obj.put("respCode", 0);
                            obj.put("respMsg", "success");
                            extendFuncCall(obj.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        try {
                            obj.put("errorMsg", responseCode.getErrorMessage());
                            obj.put("errorCode", responseCode.getErrorCode());
                            obj.put("respCode", 0);
                            obj.put("respMsg", "success");
                            extendFuncCall(obj.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        else{
            // Not connected yet, so the product query is chained inside the marketConnect callback
            // and runs only when the connection succeeds.
            IAPV4.marketConnect((responseCode, resultMarketTypeList) -> {
                if (responseCode.isSuccess()) {
                    if ("subs".equalsIgnoreCase(itemType))
                    {
                        IAPV4.getSubscriptionProductInfo((responseCode1, productList, countAllEntitlements) -> {
                            UniSdkUtils.d("SdkCom2us", "responseCode:" + responseCode1.getCode());
                            JSONObject obj;
                            try
                            {
                                obj = new JSONObject(jsonString);
                            }
                            catch (JSONException e)
                            {
                                throw new RuntimeException(e);
                            }
                            if (responseCode1.isSuccess() && productList != null && !productList.isEmpty())
                            {
                                UniSdkUtils.d("SdkCom2us", "SkuDetails list size:" + productList.size());
                                List<IAPV4.IAPV4Product>  productNewList = new ArrayList<>();
                                for(String sku : skuList)
                                {
                                    for(IAPV4.IAPV4Product product : productList)
                                    {
                                        if(product.getMarketPid().equals(sku))
                                        {
                                            UniSdkUtils.d("SdkCom2us", productList.toString());
                                            productNewList.add(product);
                                        }
                                    }
                                }
                                try {
                                    Gson gson = new Gson();
                                    String productListJson = gson.toJson(productList);
                                    obj.put("result", productListJson);
                                    obj.put("errorMsg", responseCode1.getErrorMessage());
                                    obj.put("errorCode", responseCode1.getErrorCode());
                                    obj.put("respCode", 0);
                                    obj.put("respMsg", "success");
                                    extendFuncCall(obj.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            else
                            {
                                try {
                                    obj.put("errorMsg", responseCode1.getErrorMessage());
                                    obj.put("errorCode", responseCode1.getErrorCode());
                                    obj.put("respCode", 0);
                                    obj.put("respMsg", "success");
                                    extendFuncCall(obj.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    else
                    {
                        IAPV4.getProductInfo((responseCode12, productList, countAllEntitlements) -> {
                            UniSdkUtils.d("SdkCom2us", "responseCode:" + responseCode12.getCode());
                            JSONObject obj;
                            try
                            {
                                obj = new JSONObject(jsonString);
                            }
                            catch (JSONException e)
                            {
                                throw new RuntimeException(e);
                            }
                            if (responseCode12.isSuccess() && productList != null && !productList.isEmpty())
                            {
                                UniSdkUtils.d("SdkCom2us", "SkuDetails list size:" + productList.size());
                                List<IAPV4.IAPV4Product>  productNewList = new ArrayList<>();
                                for(String sku : skuList)
                                {
                                    for(IAPV4.IAPV4Product product : productList)
                                    {
                                        if(product.getMarketPid().equals(sku))
                                        {
                                            UniSdkUtils.d("SdkCom2us", productList.toString());
                                            productNewList.add(product);
                                        }
                                    }
                                }
                                try {
                                    Gson gson = new Gson();
                                    String productListJson = gson.toJson(productList);
                                    obj.put("result", productListJson);
                                    obj.put("errorMsg", responseCode12.getErrorMessage());
                                    obj.put("errorCode", responseCode12.getErrorCode());
                                    obj.put("respCode", 0);
                                    obj.put("respMsg", "success");
                                    extendFuncCall(obj.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            else
                            {
                                try {
                                    obj.put("errorMsg", responseCode12.getErrorMessage());
                                    obj.put("errorCode", responseCode12.getErrorCode());
                                    obj.put("respCode", 0);
                                    obj.put("respMsg", "success");
                                    extendFuncCall(obj.toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    // Set after the query is started, so later calls skip marketConnect. Calls
                    // made before this callback runs each start their own connection.
                    isMarketConnect=true;
                }else {
                    // On a failed connection this request gets no reply, and the next call tries
                    // to connect again.
                    isMarketConnect=false;
                }
            });
        }

    }

    /**
     * Builds a JSON object keyed by each ProviderType's toString(), with the ProviderInfo's own
     * JSON as the value. A null map gives an empty object.
     */
    private JSONObject mapToJson1(HashMap<AuthV4.ProviderType, AuthV4.ProviderInfo> map) {
        UniSdkUtils.d("SdkCom2us", "mapToJson1....");
        JSONObject jsonObject = new JSONObject();
        if(map == null)
            return jsonObject;

        for (Map.Entry<AuthV4.ProviderType, AuthV4.ProviderInfo> entry : map.entrySet()) {
            AuthV4.ProviderType key = entry.getKey();
            AuthV4.ProviderInfo value = entry.getValue();
            try {
                // If one entry fails to serialize, it is logged and left out, and the remaining
                // entries are still added.
                jsonObject.put(key.toString(), value.toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        UniSdkUtils.d("SdkCom2us", "jsonObj: " + jsonObject.toString());
        return jsonObject;
    }

    /**
     * Same as mapToJson1, but for maps that are already keyed by String.
     */
    private JSONObject mapToJson2(HashMap<String, AuthV4.ProviderInfo> map)
    {
        UniSdkUtils.d("SdkCom2us", "mapToJson2....");
        JSONObject jsonObject = new JSONObject();
        if(map == null)
            return jsonObject;

        for (Map.Entry<String, AuthV4.ProviderInfo> entry : map.entrySet()) {
            String key = entry.getKey();
            AuthV4.ProviderInfo value = entry.getValue();
            try {
                jsonObject.put(key.toString(), value.toJSON());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        UniSdkUtils.d("SdkCom2us", "jsonObj: " + jsonObject.toString());
        return jsonObject;
    }

    /**
     * The role-quit notice goes out through ntExtendFunc before logoutDone. logoutDone is still
     * called when building that notice fails.
     */
    private void doLogoutDone(int code)
    {
        JSONObject obj = new JSONObject();
        try {
            obj.put("methodId", "unisdkChannelAASRoleQuit");
            obj.put("code", code);
            obj.put("step", "logoutDone");
            ntExtendFunc(obj.toString());
        } catch (JSONException e) {
            UniSdkUtils.d("SdkCom2us", "unisdkChannelAASRoleQuit JSONException:" + e.getMessage());
        }
        logoutDone(code);
    }

    /**
     * Writes the whole receiptMap as one serialized object, replacing whatever the file held
     * before. IO errors are only logged, so a failed write leaves the caller unaware.
     */
    private void writeObjectReceiptInfo() {
        UniSdkUtils.d("SdkCom2us", "writeObject, receipt count:" + receiptMap.size());

        ObjectOutputStream os = null;
        try {
            String path = myCtx.getApplicationContext().getFilesDir().getAbsolutePath();
            File file = new File(path);
            if (!file.exists())
            {
                UniSdkUtils.d("SdkCom2us", path + " not exists");
                file.mkdirs();
            }

            // This file name must stay the same as the one in readObject, or saved receipts are
            // not found again.
            path = path + File.separator + "SdkCom2usReceiptInfo";
            FileOutputStream oc = new FileOutputStream(path);
            os = new ObjectOutputStream(oc);
            os.writeObject(receiptMap);
            // Asks the system to push the file's written bytes to storage.
            oc.getFD().sync();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if(os!=null)
                    os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the receipt map saved by writeObjectReceiptInfo. A missing file, a corrupt stream or
     * an unknown class gives an empty map, and the error is only logged.
     */
    private Map<String, String> readObject() {
        Map<String, String> readMap = new HashMap<>();

        try {
            String path = myCtx.getApplicationContext().getFilesDir().getAbsolutePath();
            path = path + File.separator + "SdkCom2usReceiptInfo";
            File file = new File(path);
            if(file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                ObjectInputStream is = new ObjectInputStream(fis);
                Object obj = is.readObject();
                if(obj!=null){
                    // The unchecked cast holds only while this file is written solely by
                    // writeObjectReceiptInfo with a Map<String, String>.
                    readMap = (Map<String, String>) obj;
                    UniSdkUtils.d("SdkCom2us", "Receipt read success");
                }
                is.close();
            }else
            {
                UniSdkUtils.d("SdkCom2us", path + " not exists");
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        UniSdkUtils.d("SdkCom2us", "history Receipt");
        UniSdkUtils.d("SdkCom2us", "Receipt Count: " + readMap.size());
        readMap.forEach((key, value) -> System.out.println("Key: " + key + ", Value: " + value));

        return readMap;
    }

    /**
     * The native methods below need a loaded library that provides them, otherwise each call
     * throws UnsatisfiedLinkError.
     */
    private native String getFunnelsFromJNI();

    // 安全功能相关函数定义
    private native int getProxyStatusFromJNI();
    private native int getVPNStatusFromJNI();
    private native int isEmulatorFromJNI();
    private native int isRootedDeviceFromJNI();
    private native String getCertHashFromJNI();
    private native String getCertDescFromJNI();

    // Hercules preference相关函数定义
    private native void herculesPrefsSetIntFromJNI(String key, int value);
    private native void herculesPrefsSetFloatFromJNI(String key, float value);
    private native void herculesPrefsSetStringFromJNI(String key, String value);

    private native int herculesPrefsHasKeyFromJNI(String key);
    private native void herculesPrefsDeleteKeyFromJNI(String key);
    private native void herculesPrefsDeleteAllFromJNI();

    private native float herculesPrefsGetFloatFromJNI(String key, float defaultValue);
    private native int herculesPrefsGetIntFromJNI(String key, int defaultValue);
    private native String herculesPrefsGetStringFromJNI(String key, String defaultValue);
    private native void herculesSaveFromJNI();

    @Override
    public String getChannel() {
        return "com2us";
    }

    @Override
    public String getSDKVersion() {
        return "4.24.2.0";
    }

    /**
     * Shares its base with getSDKVersion and adds a "(2)" suffix.
     */
    protected String getUniSDKVersion() {
        return "4.24.2.0(2)";
    }

    public void upLoadUserInfo() {}
}
