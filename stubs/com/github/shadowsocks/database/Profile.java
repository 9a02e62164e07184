// Stand-in for shadowsocks-android's Profile: the server a tunnel connects to.
package com.github.shadowsocks.database;

/**
 * Host, port, password and method start empty here, whereas the library's Profile gives them
 * defaults.
 */
public class Profile {
    long id;
    private String name;
    private String host;
    private int remotePort;
    private String password;
    private String method;

    public long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
