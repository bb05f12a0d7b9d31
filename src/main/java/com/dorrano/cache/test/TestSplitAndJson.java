package com.dorrano.cache.test;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class TestSplitAndJson {
    public static void main(String[] args) {
        String a="abc,defsdavc";
        // For "abc,defsdavc" the comma is at 3, giving "abc" and "defsdavc"; input without a comma
        // would make substring(0, -1) throw.
        int idx=a.indexOf(',');
        System.out.println(a.substring(0,idx));
        System.out.println(a.substring(idx+1));

        Gson g=new Gson();
        Map<String,String> map=new HashMap<String, String>();
        map.put("a","\"");

        // Gson escapes the quote inside the value, giving {"a":"\""}.
        System.out.println(g.toJson(map));

    }
}
