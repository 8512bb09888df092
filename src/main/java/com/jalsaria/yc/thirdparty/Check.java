/*
 * Scans the installed applications for a package whose name equals the given name, or starts with
 * it followed by an underscore, except the _mobilepad and _tv variants. For each such package it
 * reads the signing certificates and returns true as soon as one certificate's lowercase hex MD5
 * text matches a fixed string. The private helpers produce that text by digesting the certificate
 * bytes and converting each byte to two hex characters.
 */
package com.jalsaria.yc.thirdparty;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class Check {

    /**
     * 360安全卫士的包名
     */
    public static final String Qihoo360 = "com.qihoo360.mobilesafe";

    /**
     * 判断360安全卫士是否安装，判定依据：包名相同/包名下划线相同，签名相同
     */
    public static boolean isMobileSafeInstalled(Context context, String packageName) {
        // Flag 0 requests the list without extra metadata; the cheap name test runs before the
        // costlier signature lookup.
        List<ApplicationInfo> installedPkg = context.getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo info : installedPkg) {
            String pkgName = info.packageName;
            boolean mobileSafePkgNameMatched = false;
            if (pkgName.equals(packageName)) {
                mobileSafePkgNameMatched = true;
            } else if (pkgName.startsWith(packageName + "_")) {
                if (!(pkgName.equals(packageName + "_mobilepad") || pkgName
                        .equals(packageName + "_tv"))) {

                    mobileSafePkgNameMatched = true;
                }
            }
            if (mobileSafePkgNameMatched) {
                try {
                    PackageInfo packageInfo = context.getPackageManager()
                            .getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
                    // One matching certificate is enough. A package removed between listing and
                    // lookup throws NameNotFoundException, which is swallowed so the scan goes on.
                    if (packageInfo != null && packageInfo.signatures != null
                            && packageInfo.signatures.length > 0) {
                        for (Signature sig : packageInfo.signatures) {
                            String codedSig = getMD5(sig.toByteArray());
                            if ("dc6dbd6e49682a57a8b82889043b93a8".equalsIgnoreCase(codedSig)) {
                                return true;
                            }
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }
        return false;
    }

    /**
     * @return 将byte数组转换为对用的16进制表示的字符串
     */
    private static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // Each byte becomes two characters, high nibble first, so byte 0xA3 yields "a3". Masking
        // with 0x0F after the shift drops the sign bits that a negative byte carries into the
        // shifted value.
        String table = "0123456789abcdef";
        StringBuilder ret = new StringBuilder(2 * bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            int b;
            b = 0x0F & (bytes[i] >> 4);
            ret.append(table.charAt(b));
            b = 0x0F & bytes[i];
            ret.append(table.charAt(b));
        }
        return ret.toString();
    }

    /**
     * @return 对输入的byte数组进行MD5摘要算法
     */
    private static byte[] MD5(byte[] input) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Yields null if no MD5 provider exists; bytesToHexString passes the null through, and the
        // later equalsIgnoreCase test simply fails.
        return md != null ? md.digest(input) : null;
    }

    private static String getMD5(byte[] data) {

        return bytesToHexString(MD5(data));
    }

}
