/*
 * Maps browser download state names to the distinct power-of-two codes 1 to 16, and returns -1 for
 * any other name.
 */
package com.me.bmp.server.downloads;

public class DownloadsFacade {

    public int downloadStateToCode(String state) {
        // Matching is case-sensitive, and a null state throws NullPointerException from the string
        // switch.
        switch(state){
            case "in_progress":
                return 2;

            case "interrupted":
                return 4;

            case "complete":
                return 1;

            case "erased":
                return 8;

            case "paused":
                return 16;

            default:
                return -1;
        }
    }

}
