/*
 * Contract between the main screen and its presenter. The presenter loads photo buckets and
 * returns them through onGetPhoto. It supplies named buckets and lists of app and other buckets,
 * builds the device dialogs, and handles language and verification. Verification results come back
 * through verifyResult, and the view's setup and show methods drive the screen.
 */
package com.calrorio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.calrorio.Bucket.Bucket;

import java.util.List;

public interface MainContract {

    interface View {

        void checkPermission();

        void onGetPhoto(List<Bucket> buckets);

        void verifyResult(Boolean result);

        void setupLanguage();

        void setupView();

        void setupData();

        void showMyDevice();

        void showBindDevice();

        void showLanguageSetting();

        void showVerify();

    }

    interface Presenter {

        void getPhoto(Context context);

        Bucket getRecent();

        Bucket getPictures();

        Bucket getDownload();

        Bucket getScreenshots();

        Bucket getDefault();

        void gimmickTrigger(Context context);

        List<Bucket> getApp();

        List<Bucket> getOthers();

        AlertDialog.Builder createMyDeviceBuilder(Context context);

        AlertDialog.Builder createBindingBuilder(Context context);

        Dialog createDeviceListDialog(Context context);

        void setLanguage(Integer language);

        void reloadLanguageLayout();

        void checkVerify();

        boolean isVerify();

        void verify(String token);
    }

}
