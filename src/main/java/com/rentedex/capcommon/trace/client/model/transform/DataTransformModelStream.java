/*
 * Applies a chain of map, flatMap, reduce and filter operations to a mutable list of Params,
 * recording each as a step in the DataTransformModel that collect returns. Each operation calls
 * modelInit to append a step holding a copy of the current params and the function's description,
 * then changes params, then calls modelFinish to copy the result into that step's final params.
 * Each function passed in must extend AbstractTransformModelFunction, because modelInit casts it
 * to read the description; otherwise a ClassCastException is thrown. get returns the first param,
 * and fork adds params without recording a step.
 */
package com.rentedex.capcommon.trace.client.model.transform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataTransformModelStream {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataTransformModelStream.class);

    private List<Param> params = new ArrayList<>();
    private DataTransformModel model = new DataTransformModel();

    DataTransformModelStream(Param param) {
        this.params.add(param);
    }

    DataTransformModelStream(List<Param> paramList) {
        this.params.addAll(paramList);
    }

    /**
     * 映射数据
     */
    public DataTransformModelStream map(DataTransformModelFunction function) {
        // When the function is null or params is empty, the call returns at once and no step is
        // recorded.
        if (!isNotNullFunction(function)) return this;
        modelInit(function, DataTransformModel.StepNameEnum.map);
        // Replaces each param in place, so the list keeps its size and order.
        for (int i = 0; i < params.size(); i++) {
            Param param = params.get(i);
            param = function.apply(param);
            params.set(i, param);
        }
        modelFinish();
        return this;
    }

    private void modelInit(DataFunction function, DataTransformModel.StepNameEnum stepNameEnum) {
        model.addStep(stepNameEnum).originalParams(params)
                .transformDesc(((AbstractTransformModelFunction) function).getDesc());
    }

    private void modelFinish() {
        model.finalParams(params);
    }

    /**
     * 拍平数据
     */
    public DataTransformModelStream flatMap(DataTransformModelFlatFunction function) {
        if (!isNotNullFunction(function)) return this;
        modelInit(function, DataTransformModel.StepNameEnum.flatMap);
        // Builds a new list and swaps it in, so an apply that returns an empty list drops that
        // param, and a null return throws in addAll.
        List<Param> flatParams = new ArrayList<>();
        for (Param param : params) {
            flatParams.addAll(function.apply(param));
        }
        this.params = flatParams;
        modelFinish();
        return this;
    }

    public DataTransformModelStream reduce(DataTransformModelReduce function) {
        if (!isNotNullFunction(function)) return this;
        modelInit(function, DataTransformModel.StepNameEnum.reduce);
        // Only the single-param case reaches here, because the guard already skipped empty params;
        // the step is recorded with no apply call.
        if (params.isEmpty() || params.size() == 1) {
            modelFinish();
            return this;
        }
        Param firstParam = params.get(0);
        // Folds from left to right: for [a, b, c] this computes apply(apply(a, b), c).
        for (int i = 1; i < params.size(); i++) {
            firstParam = function.apply(firstParam, params.get(i));
        }
        // The folded result replaces the params, so the step's final params hold it alone.
        this.params = new ArrayList<>(Collections.singletonList(firstParam));
        modelFinish();
        return this;
    }

    /**
     * 返回首个对象
     *
     * @return 首个对象，如果参数为空，则返回null
     */
    public Param get() {
        if (params.isEmpty()) {
            return null;
        }
        return params.get(0);
    }

    /**
     * 分支方法
     */
    public DataTransformModelStream fork(Param param) {
        // Adds to the live list without recording a step, so the next step's original params
        // include the forked ones.
        this.params.add(param);
        return this;
    }

    /**
     * 分支方法
     */
    public DataTransformModelStream fork(List<Param> params) {
        this.params.addAll(params);
        return this;
    }

    public DataTransformModel collect() {
        return model;
    }

    public DataTransformModelStream filter(DataTransformModelFilter filter) {
        // Unlike the other operations this has no null or empty guard, so a filter step is
        // recorded even when params is empty.
        List<Param> removeList = new ArrayList<>();
        modelInit(filter, DataTransformModel.StepNameEnum.filter);
        for (Param param : params) {
            if (!filter.apply(param)) removeList.add(param);
        }
        // removeAll matches by equals, so any param equal to a rejected one is removed as well.
        params.removeAll(removeList);
        modelFinish();
        return this;
    }

    /**
     * Logs only the null case; an empty params list also returns false, which skips the operation
     * without any message.
     */
    private boolean isNotNullFunction(DataFunction function) {
        if (function == null) {
            LOGGER.error("function " + function + " is null");
        }
        return function != null && !params.isEmpty();
    }

}
