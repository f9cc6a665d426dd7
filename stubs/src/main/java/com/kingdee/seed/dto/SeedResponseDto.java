/*
 * Stand-in for the maker's seed SDK SeedResponseDto: an error code (0 on success), a description
 * and the app.
 */
package com.kingdee.seed.dto;

public class SeedResponseDto {
    private final int errcode;
    private final String description;
    private final AppInfo data;

    public SeedResponseDto(int errcode, String description, AppInfo data) {
        this.errcode = errcode;
        this.description = description;
        this.data = data;
    }

    public int getErrcode() {
        return errcode;
    }

    public String getDescription() {
        return description;
    }

    public AppInfo getData() {
        return data;
    }
}
