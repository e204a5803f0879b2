package com.solvivio.finbox001;

import android.app.Application;

/**
 * The app's one set of shared values, reached from every screen as {@code g}. The username and
 * password are kept only for the registration request.
 */
public class Globals extends Application {

    private String companyName = "";
    private String username;
    private String password;

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
