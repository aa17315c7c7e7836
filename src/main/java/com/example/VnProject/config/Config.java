package com.example.VnProject.config;

public class Config {
    public static boolean logRW = false;
}
