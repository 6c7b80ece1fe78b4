/*
 * Entry point that starts a stream from one Param or a list of them, because the stream's
 * constructors are package-private.
 */
package com.rentedex.capcommon.trace.client.model.transform;

import java.util.List;

/**
 * 数据转化建造类
 *
 */
public class DataTransformModelBuilder {

    public static DataTransformModelStream stream(Param param){
        return new DataTransformModelStream(param);
    }
    
    public static DataTransformModelStream stream(List<Param> params){
        return new DataTransformModelStream(params);
    }

}
