/*
 * Status payload serialized to JSON for each connection or command reply.
 */
package com.ralvadex.myplugin;

public class BtDeviceStatuaBean {

    public String btName;
    public String btAdress;
    //1已连接，2连接中，3未连接，4连接失败或异常，5连接取消，6连接成功；-1服务获取失败，0指令已发送
    public int statua;


    public String msg;
}
