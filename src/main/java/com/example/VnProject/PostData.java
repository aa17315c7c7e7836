/*
 * Parameters for one Login request, set together by SetPostData; Login reads url and query to pick
 * the scheme and the form fields.
 */
package com.example.VnProject;

class PostData {
    String url;
    String fqdn;
    String password;
    String newpassword;
    String query;
    String retry;

    public void SetPostData(String url, String fqdn, String password, String newpassword, String query, String retry){
        this.url = url;
        this.fqdn = fqdn;
        this.password = password;
        this.newpassword = newpassword;
        this.query = query;
        this.retry =retry;
    }
}
