/*
 * Keeps a history of Ad objects for the contact log, persisted through StoreManager as a
 * serialized list and cached in existAds on a lazily created singleton. saveHistoryToLocate
 * reloads the stored list, prepends the new ad and writes it back. getPhoneCallAds returns the
 * cache, loading from storage when it is empty. getFirstAd reads the cache directly, so one of the
 * other two must have run first.
 */
package com.jalsaria.yc.provider;

import android.content.Context;

import com.jalsaria.sdk.data.Ad;
import com.jalsaria.util.StoreManager;

import java.util.ArrayList;
import java.util.Iterator;

public class LocalItemUtil {
  private static LocalItemUtil instance=null;

  public static LocalItemUtil getInstance() {
    if(instance==null)
      instance=new LocalItemUtil();
    return instance;
  }

  private ArrayList<Ad> existAds=null;
  public void saveHistoryToLocate(Context context,Ad ad){
    // Copies at most SAVESIZE (99) stored ads, then prepends the new one, so the saved list holds
    // at most 100, newest first. For example, 99 stored plus one new gives 100, and the next save
    // drops the oldest. Repeats of the same ad are not removed.
    existAds=new ArrayList<Ad>();
    ArrayList<Ad> tmpAds= (ArrayList<Ad>) StoreManager.loadData(context, StoreManager.SAVETYPE.SERIALIZABLE, StoreManager.FILETYPE.PHONE_HISTORY_LOCATE);
    if(tmpAds!=null&&tmpAds.size()>0){
      Iterator<Ad> it=tmpAds.iterator();
      while(it.hasNext()){
        existAds.add(it.next());
        if(existAds.size()>=SAVESIZE)
          break;
      }
    }
    existAds.add(0, ad);
    SubscriptionDatabaseOpenHelper.getInstance(context).insertPhoneRecord();
    StoreManager.saveData(context,StoreManager.SAVETYPE.SERIALIZABLE, StoreManager.FILETYPE.PHONE_HISTORY_LOCATE,existAds);
  }
  public ArrayList<Ad> getPhoneCallAds(Context context){
    // Reloads only when the cache is null or empty, and returns whatever loadData gives, which
    // saveHistoryToLocate also treats as possibly null.
    if(existAds==null||existAds.size()==0){
      existAds=(ArrayList<Ad>) StoreManager.loadData(context, StoreManager.SAVETYPE.SERIALIZABLE, StoreManager.FILETYPE.PHONE_HISTORY_LOCATE);
    }
    return existAds;
  }

  public Ad getFirstAd() {
    // Throws if existAds is still null or empty.
    return existAds.get(0);
  }

  private static final String PHONE_HISTORY_LOCATE = "PhoneCache";
  public static final String COLLECT_TITLE = "收藏";
  public static final String CHAT_TITLE = "私信";
  public static final String PHONE_HISTORY_TITLE = "联系记录";
  private static final int SAVESIZE=99;

}
