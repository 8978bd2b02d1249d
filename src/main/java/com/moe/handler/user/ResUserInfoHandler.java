/*
 * Turns the profile reply into an MUser and saves it; a reply whose result is false returns false
 * and leaves stored data unchanged.
 */
package com.moe.handler.user;

import com.db.model.MUser;
import com.moe.handler.BaseHandler;
import com.db.service.MUserService;
import com.moe.network.utils.Command;

/**
 * The logged-in user's profile, stored as the MUser (which posts M_ME_UPDATE).
 */
public class ResUserInfoHandler extends BaseHandler {

    @Override
    public boolean process(Command command) {
        if (!isOK(command)) {
            return false;
        }
        // Only these five fields are set on a new object before it is saved.
        MUser user = new MUser();
        user.setLoginUserId(command.getStringParam("uid"));
        user.setNickname(command.getStringParam("nickname"));
        user.setAvatar(command.getStringParam("avatar"));
        user.setUsername(command.getStringParam("username"));
        user.setMute(command.getBooleanParam("mute"));
        MUserService.getInstance().save(user);
        return true;
    }
}
