/*
 * Routes internal extension calls, named by a method id string, to fixed handlers, and keeps a
 * static registry of SdkBase instances per method id. register adds an instance to the set kept
 * for an id, and getInst reads that set back; neither dispatch method reads the registry. The
 * first extendFuncForInner compares the id, ignoring case, against a fixed chain of names and acts
 * on the JSON payload through the given SdkBase. It returns true when it treats the call as
 * handled. The varargs overload handles only fromAiDetect.
 */
package com.netease.ntunisdk.base.function;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.HTTPQueue;
import com.netease.ntunisdk.base.utils.NetConnectivity;

import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtendFunc {
	
	private static final String TAG = "ExtendFunc";
	/**
	 * Each method id maps to a set, so registering the same instance twice under one id keeps a
	 * single entry.
	 */
	private static final HashMap<String, HashSet<SdkBase>> methodIdTable = new HashMap<String, HashSet<SdkBase>>();

	/**
	 * 注册 插件
	 */
	public static void register(String methodId, SdkBase inst) {
		// Empty or null ids and null instances are ignored without a log. The set for an id is
		// created on its first registration.
		if(!TextUtils.isEmpty(methodId) && null != inst) {
			HashSet<SdkBase> instList = methodIdTable.get(methodId);
			if(null == instList) {
				instList = new HashSet<SdkBase>();
				methodIdTable.put(methodId, instList);
			}
			
			instList.add(inst);
		}
	}
	
	/**
	 * 获取 方法Id 对应的实例集合
	 */
	public static HashSet<SdkBase> getInst(String methodId) {
		// Returns null both for an empty id and for an id that was never registered, so callers
		// must check for null.
		return (!TextUtils.isEmpty(methodId)) ?  methodIdTable.get(methodId) : null;
	}
	
	
	/**
	 * 处理内部扩展方法，返回是否已处理
	 */
	public static boolean extendFuncForInner(SdkBase inst, Context context, String methodId, JSONObject obj)
	{
		// Ids that match no branch fall through and return false; setLanguage and
		// loginPluginCallback also return false after acting.
		boolean ret = false;
		if(TextUtils.isEmpty(methodId)) {
			UniSdkUtils.w(TAG, "methodId invalid.");
		} else if("saveClientLog".equalsIgnoreCase(methodId)) {
			// The whole payload is passed on as its JSON text, so obj must be non-null here.
			inst.saveClientLog(null,obj.toString());
			ret = true;
		} else if("lazyDiagnose".equalsIgnoreCase(methodId)){
			// Marked handled before any validation, so the early returns for missing data still
			// report true.
			ret = true;
			// detect_model holds a JSON string that is parsed below and becomes the upload body.
			String jsonStr = obj.optString("detect_model");
			if (TextUtils.isEmpty(jsonStr)){
				UniSdkUtils.d("DetectHelper", "jsonStr is empty");
				return ret;
			}
			try {
				JSONObject jsonBody = new JSONObject(jsonStr);
				String scene = jsonBody.optString("scene");
				// scene is preferred and collect_condition is the fallback. The value found is
				// written back under collect_condition and scene is removed, so {"scene":"lag"}
				// becomes {"collect_condition":"lag"}.
				if (TextUtils.isEmpty(scene)){
					scene = jsonBody.optString("collect_condition");
				}
				if (TextUtils.isEmpty(scene)){
					UniSdkUtils.d("DetectHelper", "scene is empty");
					return ret;
				}
				if (jsonBody.has("scene")){
					jsonBody.remove("scene");
				}
				jsonBody.put("collect_condition", scene);

				jsonBody.put("user_name", SdkMgr.getInst().getPropStr("USERINFO_NAME"));
				jsonBody.put("user_id", SdkMgr.getInst().getPropStr("UIN"));
				String product = SdkMgr.getInst().getPropStr("XM_GAMEID");
				// product takes XM_GAMEID and uses JF_GAMEID when that is empty.
				jsonBody.put("product", TextUtils.isEmpty(product) ? SdkMgr.getInst().getPropStr("JF_GAMEID") : product);
				// Unix seconds as a string: 12345678 ms gives "12345".
				jsonBody.put("push_time", System.currentTimeMillis() / 1000 + "");
				jsonBody.put("data_source", "unisdk");
				jsonBody.put("os", "Android");
				jsonBody.put("os_version", Build.VERSION.RELEASE);
				jsonBody.put("mobile_type", (Build.BRAND + " " + Build.MODEL));
				jsonBody.put("network_type", NetConnectivity.getNetworkType(context));
				jsonBody.put("device_id", UniSdkUtils.getDeviceUDID(context));
				jsonBody.put("channel_name", SdkMgr.getInst().getChannel());
				String[] infos = UniSdkUtils.getRamMemory(context);
				// The memory fields are added only when exactly two entries come back, read as
				// total then available.
				if (infos != null && infos.length == 2){
					jsonBody.put("total_mem", infos[0]);
					jsonBody.put("avl_mem", infos[1]);
				}

				String url = SdkMgr.getInst().getPropStr("SDK_DETECT_URL");
				// EB defaults to -1 when unset. Only the value 1 adds region "2" and selects the
				// alternative built-in endpoint.
				int ebFlag = SdkMgr.getInst().getPropInt("EB",-1);
				if (ebFlag == 1){
					jsonBody.put("region","2");
				}
				// A non-empty SDK_DETECT_URL overrides both built-in endpoints.
				if (TextUtils.isEmpty(url)){
					if (ebFlag == 1){
						url = "https://data-detect.nie.easebar.com/client/mobile_upload";
					} else {
						url = "https://data-detect.nie.netease.com/client/mobile_upload";
					}
				}
				if (TextUtils.isEmpty(url)){
					UniSdkUtils.i("DetectHelper", "null or empty url, detect service will not go on");
					return ret;
				}

				// Queued as a synchronous POST tagged DETECT on the shared "UniSDK" queue, with
				// checkResend called before the new item is added.
				HTTPQueue.QueueItem item = HTTPQueue.NewQueueItem();
				item.method = "POST";
				item.url = url;
				item.bSync = true;
				item.setBody(jsonBody.toString());
				item.transParam = "DETECT";
				HTTPQueue.getInstance("UniSDK").checkResend();
				HTTPQueue.getInstance("UniSDK").addItem(item);

			} catch (JSONException e) {
				e.printStackTrace();
				UniSdkUtils.e("DetectHelper", "json parse error");
			}
		}
		else if("toApp".equalsIgnoreCase(methodId)) {
			// The result of this call decides whether toApp counts as handled.
			ret = com.netease.ntunisdk.base.deeplink.a_2.a(context,obj);
		}
		else if("checkRealnameWithSnCallback".equalsIgnoreCase(methodId)) {
			try {
				JSONObject result = obj.optJSONObject("result");
				String loginErrMsg = "check client_enter error, no result returned";
				boolean checkSuc = false;
				if(null != result) {
					// Error message by case: a missing result keeps "no result returned"; a code
					// of -999, the default for a missing code, gives "no code return"; -1 gives
					// "state error"; any other non-zero code keeps the first message.
					int code = result.optInt("code", -999);
					if(-999 == code) {
						loginErrMsg = "check client_enter error, no code return";
					}else if(-1 == code) {
						loginErrMsg = "check client_enter state error";
					}
					
					if(code == 0) {
						checkSuc = true;
					}
				}
				
				// Success reports 0. Failure first stores the error message and sets LOGIN_STAT to
				// 0, then reports 10.
				if(checkSuc) {
					inst.jfCheckRealNameDone(0);
				} else {
					inst.setPropStr("UNISDK_LOGIN_ERR_MSG", loginErrMsg);
					inst.setPropInt("LOGIN_STAT", 0);
					inst.jfCheckRealNameDone(10);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reported as handled even when an exception was caught above.
			ret = true;
		}
		else if ("fromAiDetect".equalsIgnoreCase(methodId)) {
			UniSdkUtils.i(TAG, String.valueOf(obj));
			String src = obj.optString("src");
			// Counts as handled only when src is aiDetect4Login; loginDoneCode defaults to 0.
			if ("aiDetect4Login".equalsIgnoreCase(src)){
				b.b(inst, obj.optInt("loginDoneCode", 0));
				ret = true;
			}
		}
		else if("showProtocolInLoginCallback".equalsIgnoreCase(methodId)) {
			ret = true;
			UniSdkUtils.i(TAG, String.valueOf(obj));
			// The stored source names the flow that raised the protocol prompt. Only a result code
			// of 1 means accepted; a missing result or any other code is logged as a rejection.
			String tsSrc = inst.getPropStr("PROTOCOL_IN_LOGIN_SRC","");
			JSONObject result = obj.optJSONObject("result");
			boolean isAccepted = false;
			if (null != result){
				isAccepted = 1 == result.optInt("code");
			}
			if (!isAccepted){
				UniSdkUtils.e(TAG,"user protocol reject");
			}else{
				if ("login".equalsIgnoreCase(tsSrc)){
					b.a(inst,0);
				}else if ("gameLoginSuccess".equalsIgnoreCase(tsSrc)){
					a_2.a();
				}else{
					UniSdkUtils.e(TAG,"no protocol src found");
					// For an unknown source the stored source stays set and the method still
					// returns true.
					return ret;
				}
				// Cleared only after a known source was dispatched; a rejection leaves it set.
				inst.setPropStr("PROTOCOL_IN_LOGIN_SRC",null);
			}
		}
		else if("loginPluginCallback".equalsIgnoreCase(methodId)) {
			// A non-zero code clears common properties before it is passed on; 0, which is also
			// the default, goes straight through.
			int loginDoneCode = obj.optInt("loginDoneCode",0);
			if(0 != loginDoneCode) {
				inst.resetCommonProp();
			}
			inst.jfCheckRealNameDone(loginDoneCode);
		}
		else if ("setLanguage".equalsIgnoreCase(methodId)){
			String lanCode = obj.optString("language");
			// A missing or empty language leaves LANGUAGE_CODE unchanged.
			if (!TextUtils.isEmpty(lanCode)){
				inst.setPropStr("LANGUAGE_CODE",lanCode);
			}
		}
		
		return ret;
	}
	
	/**
	 * 处理带附加参数的内部扩展方法，返回是否已处理
	 */
	public static boolean extendFuncForInner(SdkBase inst, Context context, String methodId, JSONObject obj, Object... retParam) {
		// fromAiDetect always counts as handled here, but the order continues only when the first
		// extra argument is an OrderInfo. autoRegProduct defaults to false.
		boolean ret = false;
		if("fromAiDetect".equalsIgnoreCase(methodId)) {
			if(null != retParam && 1 <= retParam.length && retParam[0] instanceof OrderInfo) {
				inst.continueOrderSetting((OrderInfo)retParam[0], obj.optBoolean("autoRegProduct"));
			}
			
			ret = true;
		}
		return ret;
	}
}
