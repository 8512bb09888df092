/*
 * Each listing-API call is one blocking request whose JSON reply Gson parses into an ApiResult of
 * the expected type. Named endpoints go through SDKUriRequest with fresh parameters. getItemList,
 * getFilters and getAd take a URL from earlier replies and go through SDKRawRequest. The two
 * params helpers copy the cache flag and timeouts into the parameters. A failed request or
 * malformed JSON yields null: executeSync gives null on error, and json2Obj gives null for null or
 * bad text. The calls block, so they belong off the main thread.
 */
package com.jalsaria.sdk;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.jalsaria.network.api.ApiError;
import com.jalsaria.network.api.ApiParams;
import com.jalsaria.network.api.BaseApiCommand;
import com.jalsaria.sdk.data.Ad;
import com.jalsaria.sdk.data.ApiResult;
import com.jalsaria.sdk.data.City;
import com.jalsaria.sdk.data.Config;
import com.jalsaria.sdk.data.FilterData;
import com.jalsaria.sdk.data.ItemList;
import com.jalsaria.sdk.network.SDKRawRequest;
import com.jalsaria.sdk.network.SDKUriRequest;
import com.jalsaria.util.IOUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Blocking calls of the listing API, each decoded into its ApiResult; null when no answer came.
 * Named calls go to the API host; the URLs that the server's own data hands out are called as they
 * are. connectTimeout and readTimeout are in milliseconds, 0 for the default.
 */
public class Api {

    /**
     * Success receives the raw reply text and failure receives the ApiError, mirroring
     * BaseApiCommand.Callback.
     */
    public interface ApiCallback {
        void handleSuccess(String apiName, String responseData);

        void handleFail(String apiName, ApiError error);
    }

    public static ApiResult<Config> getConfig(Context context, boolean useCache, int connectTimeout, int readTimeout) {
        String json = SDKUriRequest.createCommand("App.config/", true, params(useCache, connectTimeout, readTimeout))
                .executeSync(context);
        // The anonymous TypeToken subclass keeps the full generic type, so Gson builds
        // ApiResult<Config> and its result field rather than a bare map.
        return IOUtil.json2Obj(json, new TypeToken<ApiResult<Config>>() {
        });
    }

    public static ApiResult<ArrayList<City>> getCityAll(Context context, boolean useCache, int connectTimeout, int readTimeout) {
        String json = SDKUriRequest.createCommand("City.all/", true, params(useCache, connectTimeout, readTimeout))
                .executeSync(context);
        return IOUtil.json2Obj(json, new TypeToken<ApiResult<ArrayList<City>>>() {
        });
    }

    public static ApiResult<ItemList> getRootItems(Context context, String cityEnglishName, boolean useCache,
                                                   int connectTimeout, int readTimeout) {
        ApiParams params = params(useCache, connectTimeout, readTimeout);
        // The English name is sent as the city query parameter.
        params.addParam("city", cityEnglishName);
        String json = SDKUriRequest.createCommand("Item.root/", true, params).executeSync(context);
        return IOUtil.json2Obj(json, new TypeToken<ApiResult<ItemList>>() {
        });
    }

    /**
     * Asks the list at url for size items from offset from, with the list's parameters.
     */
    public static ApiResult<ItemList> getItemList(Context context, String url, ApiParams params, boolean useCache,
                                                  int from, int size, int connectTimeout, int readTimeout) {
        // Changes the caller's params in place. Reusing one object across pages replaces from and
        // size rather than adding duplicates, because the map is keyed. For example, a second call
        // with from 20 turns "from=0&size=20" into "from=20&size=20".
        params(params, useCache, connectTimeout, readTimeout);
        params.addParam("from", String.valueOf(from));
        params.addParam("size", String.valueOf(size));
        // from is an offset, so from 20 with size 20 asks for the second page of twenty.
        return IOUtil.json2Obj(raw(context, url, params), new TypeToken<ApiResult<ItemList>>() {
        });
    }

    public static ApiResult<List<FilterData>> getFilters(Context context, String url, boolean useCache,
                                                         int connectTimeout, int readTimeout) {
        return IOUtil.json2Obj(raw(context, url, params(useCache, connectTimeout, readTimeout)),
                new TypeToken<ApiResult<List<FilterData>>>() {
                });
    }

    /**
     * Fresh params leave useCache false and both timeouts 0, so the answer is always fetched and
     * the 15-second default applies.
     */
    public static ApiResult<Ad> getAd(Context context, String url) {
        return IOUtil.json2Obj(raw(context, url, new ApiParams()), new TypeToken<ApiResult<Ad>>() {
        });
    }

    private static String raw(Context context, String url, ApiParams params) {
        BaseApiCommand command = SDKRawRequest.createCommand(url, true, params);
        return command.executeSync(context);
    }

    private static ApiParams params(boolean useCache, int connectTimeout, int readTimeout) {
        return params(new ApiParams(), useCache, connectTimeout, readTimeout);
    }

    /**
     * Returns the same object it was given, so the call can be used inline.
     */
    private static ApiParams params(ApiParams params, boolean useCache, int connectTimeout, int readTimeout) {
        params.useCache = useCache;
        params.connectTimeout = connectTimeout;
        params.readTimeout = readTimeout;
        return params;
    }
}
