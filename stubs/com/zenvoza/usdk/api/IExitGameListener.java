// Stand-in for the USDK host, which is not rebuilt here (README, "Stand-ins"): the host's exit
// listener. The channel plug-in only receives it; its SDK ends the game itself.
package com.zenvoza.usdk.api;

public interface IExitGameListener {
}
