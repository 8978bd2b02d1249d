package com.moe.www.activity;

import android.app.Activity;
import android.content.Intent;

import com.moe.core.utils.Constant;
import com.moe.livedatabus.LiveDataBus;
import com.moe.network.utils.Command;
import com.moe.widget.view.BottomListDialog;

/**
 * The step after the SMS code: avatar, nickname and password for the phone; registers, then
 * posts the new id on "register" (RegisterActivity hands it on) and answers "id".
 */
public class RegistSetHeadIMGActivity extends NoSMSRegisterActivity {

    public static void open(String phone, Activity activity) {
        activity.startActivityForResult(new Intent(activity, RegistSetHeadIMGActivity.class).putExtra("phone", phone), Constant.RequestKey.R_KEY_REGISTER);
    }

    @Override
    BottomListDialog.OnClickBottomListListener imageListener() {
        return new BottomListClickListener(this);
    }

    @Override
    Command addFields(Command command) {
        return command.setParam("phone", getIntent().getStringExtra("phone"));
    }

    @Override
    void registered(String id) {
        LiveDataBus.get().with("register").postValue(id);
        setResult(RESULT_OK, new Intent().putExtra("id", id));
        finish();
    }
}
