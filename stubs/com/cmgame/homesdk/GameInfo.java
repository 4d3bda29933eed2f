// Stand-in for China Mobile's HomeSDK game description (see HomeSDK).
package com.cmgame.homesdk;

public class GameInfo {
    private int gameCtrlId;

    public void setGameCtrlId(int gameCtrlId) {
        this.gameCtrlId = gameCtrlId;
    }
}
