/*
 * Records a transformation as an ordered list of steps, each holding the params before and after
 * it and the description of the function used. addStep appends a step, and originalParams,
 * finalParams and transformDesc then write into the last step, so they must be called after the
 * addStep they belong to. If no step exists yet, an init step is created first. Param lists are
 * copied into new Param objects on entry.
 */
package com.rentedex.capcommon.trace.client.model.transform;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据转化模型
 *
 */
@Data
public class DataTransformModel {


    private List<Step> steps = new ArrayList<>();

    @NoArgsConstructor
    @ToString

    @Data
    public static class Step{
        private StepNameEnum name;
        private List<Param> originalParams = new ArrayList<>();
        private List<Param> finalParams = new ArrayList<>();
        private TransformModelDesc transformModelDesc;
    }

    public DataTransformModel addStep(StepNameEnum stepNameEnum){
        DataTransformModel.Step step = new Step();
        step.setName(stepNameEnum);
        this.steps.add(step);
        return this;
    }

    public DataTransformModel originalParams(List<Param> originalParams){
        initSteps();
        // Always targets the latest step: after addStep(map), this fills the map step, never an
        // earlier one.
        steps.get(steps.size()-1).setOriginalParams(cloneParam(originalParams));
        return this;
    }

    public DataTransformModel finalParams(List<Param> finalParams){
        initSteps();
        steps.get(steps.size()-1).setFinalParams(cloneParam(finalParams));
        return this;
    }

    public DataTransformModel transformDesc(TransformModelDesc transformModelDesc){
        initSteps();
        steps.get(steps.size()-1).setTransformModelDesc(transformModelDesc);
        return this;
    }

    /**
     * Guards the size()-1 index used by the setters, since on an empty list get(-1) would throw.
     */
    private void initSteps(){
        if(steps.isEmpty()){
            Step step = new Step();
            step.setName(StepNameEnum.init);
            steps.add(step);
        }
    }

    /**
     * Each copy gets the same key and value references, so only the Param holders are new; a null
     * list throws in the loop.
     */
    private List<Param> cloneParam(List<Param> originalParams){
        List<Param> retList = new ArrayList<>();
        for (Param originalParam : originalParams) {
            Param newParam = new Param();
            newParam.setParamKey(originalParam.getParamKey());
            newParam.setParamValue(originalParam.getParamValue());
            retList.add(newParam);
        }
        return retList;
    }

    public enum StepNameEnum{
        init,
        map,flatMap,
        reduce,
        filter;
    }

}
