// Stand-in for China Mobile's HomeSDK phone controller (see HomeSDK); none is ever found.
package com.cmgame.homesdk;

public class Controller {
}
