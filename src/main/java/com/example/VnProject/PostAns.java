/*
 * Holds the login endpoint's JSON reply as strings; any field the reply lacked stays null. It is
 * Serializable so OTPCheckDialog can keep it in fragment arguments.
 */
package com.example.VnProject;

class PostAns implements java.io.Serializable {
    String ad_address;
    String key;
    String result;
    String adat_running;
    String isOTP;

    public void SetPostAddress(String PostAddress){
        this.ad_address = PostAddress;
    }
    public void SetPostKey(String PostKey){
        this.key = PostKey;
    }
    public void SetPostResult(String result){
        this.result = result;
    }
    public void SetAdatRunning(String adat_running){
        this.adat_running = adat_running;
    }
    public void SetIsOTP(String isOTP){
        this.isOTP = isOTP;
    }
}
