/*
 * Enumerates three outcomes, each carrying a lowercase display text returned by getText.
 */
package com.brinerio.dao.model;

public enum ACHResponseCode {
    SUCESS("sucessful"),
    FAIL("fail"),
    PENDING("pending");
    private String text;
    ACHResponseCode(String text){
        this.text=text;
    }
    public String getText(){
        return text;
    }
}
