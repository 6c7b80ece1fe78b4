/*
 * The transform builder: each stream operation records a step with the params before and after it
 * and its function's description, and the descriptions group actions under conditions.
 */
package com.rentedex.capcommon.trace.client.model.transform;

import com.rentedex.capcommon.trace.client.model.transform.flatmap.StringDataTransformModelFlatFunction;
import com.rentedex.capcommon.trace.client.model.transform.map.ValueFunction;
import com.rentedex.capcommon.trace.client.model.transform.reduce.CompareDataTransformModelReduce;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataTransformModelStreamTest {

    static Param param(String key, String value) {
        Param param = new Param();
        param.setParamKey(key);
        param.setParamValue(value);
        return param;
    }

    /**
     * Renders each param as key=value, in order, so step contents compare as plain string lists.
     */
    static List<String> values(List<Param> params) {
        List<String> values = new ArrayList<>();
        params.forEach(p -> values.add(p.getParamKey() + "=" + p.getParamValue()));
        return values;
    }

    /**
     * Splits a value on commas into params with the same key and drops empty parts, so "," yields
     * no params at all.
     */
    static class Split extends StringDataTransformModelFlatFunction {
        Split(TransformModelDesc desc) {
            super(desc);
        }

        @Override
        public List<Param> apply(Param param) {
            List<Param> parts = new ArrayList<>();
            // String.split already drops trailing empty strings; the isEmpty check also drops
            // leading ones, as in ",a".
            for (String part : param.getParamValue().split(",")) {
                if (!part.isEmpty()) {
                    parts.add(param(param.getParamKey(), part));
                }
            }
            return parts;
        }
    }

    /**
     * Counts its calls so a test can show reduce never invoked it. It appends the second value
     * onto the first param and returns that param.
     */
    static class Concat extends CompareDataTransformModelReduce {
        int calls;

        Concat(TransformModelDesc desc) {
            super(desc);
        }

        @Override
        public Param apply(Param param1, Param param2) {
            calls++;
            param1.setParamValue(param1.getParamValue() + param2.getParamValue());
            return param1;
        }
    }

    /**
     * Keeps only params whose key is "k".
     */
    static class KeepKey extends AbstractTransformModelFunction implements DataTransformModelFilter {
        KeepKey(TransformModelDesc desc) {
            super(desc);
        }

        @Override
        public boolean apply(Param param) {
            return "k".equals(param.getParamKey());
        }
    }

    @Test
    void streamRecordsEachStep() {
        TransformModelDesc splitDesc = TransformModelDesc.transformModelDesc().action(TransformModelDesc.TransAction.SPLITE);
        TransformModelDesc valueDesc = new TransformModelDesc();
        TransformModelDesc keepDesc = new TransformModelDesc();
        TransformModelDesc concatDesc = new TransformModelDesc();

        // Trace: k=a,b splits into k=a, k=b. The fork adds other=c, which the filter removes. The
        // map sets both values to v. The fork adds k=w, and reduce folds left to right: v+v = vv,
        // then vv+w = vvw. Forks record no step of their own, so four steps result.
        DataTransformModelStream stream = DataTransformModelBuilder.stream(param("k", "a,b"))
                .flatMap(new Split(splitDesc))
                .fork(param("other", "c"))
                .filter(new KeepKey(keepDesc))
                .map(new ValueFunction(valueDesc, "v"))
                .fork(List.of(param("k", "w")))
                .reduce(new Concat(concatDesc));
        List<DataTransformModel.Step> steps = stream.collect().getSteps();

        assertEquals(List.of(DataTransformModel.StepNameEnum.flatMap, DataTransformModel.StepNameEnum.filter,
                DataTransformModel.StepNameEnum.map, DataTransformModel.StepNameEnum.reduce),
                steps.stream().map(DataTransformModel.Step::getName).toList());
        assertEquals(List.of("k=a,b"), values(steps.get(0).getOriginalParams()));
        assertEquals(List.of("k=a", "k=b"), values(steps.get(0).getFinalParams()));
        // The step holds the very description object passed to its function.
        assertSame(splitDesc, steps.get(0).getTransformModelDesc());
        // A step's original params include params forked in since the step before it.
        assertEquals(List.of("k=a", "k=b", "other=c"), values(steps.get(1).getOriginalParams()));
        assertEquals(List.of("k=a", "k=b"), values(steps.get(1).getFinalParams()));
        assertEquals(List.of("k=v", "k=v"), values(steps.get(2).getFinalParams()));
        assertSame(valueDesc, steps.get(2).getTransformModelDesc());
        assertEquals(List.of("k=v", "k=v", "k=w"), values(steps.get(3).getOriginalParams()));
        assertEquals(List.of("k=vvw"), values(steps.get(3).getFinalParams()));
        assertEquals("vvw", stream.get().getParamValue());
        assertSame(concatDesc, steps.get(3).getTransformModelDesc());
    }

    @Test
    void emptyOrMissingInputsSkipOrShortCutSteps() {
        // map(null) records no step. Reduce over a single param never calls the function (calls
        // stays 0), and only one step with k=x remains.
        Concat concat = new Concat(new TransformModelDesc());
        List<DataTransformModel.Step> single = DataTransformModelBuilder.stream(param("k", "x"))
                .map(null).reduce(concat).collect().getSteps();
        assertEquals(1, single.size());
        assertEquals(0, concat.calls);
        assertEquals(List.of("k=x"), values(single.get(0).getFinalParams()));

        // "," splits into nothing. After that the map step is not recorded, the filter step still
        // is, and get() returns null.
        DataTransformModelStream emptied = DataTransformModelBuilder.stream(param("k", ","))
                .flatMap(new Split(new TransformModelDesc()))
                .map(new ValueFunction(new TransformModelDesc(), "v"))
                .filter(new KeepKey(new TransformModelDesc()));
        assertEquals(List.of(DataTransformModel.StepNameEnum.flatMap, DataTransformModel.StepNameEnum.filter),
                emptied.collect().getSteps().stream().map(DataTransformModel.Step::getName).toList());
        assertNull(emptied.get());
    }

    @Test
    void descriptionsGroupActionsUnderConditions() {
        // Each condition starts a group that later actions join. ISNULL comes before any condition
        // and lands under SEQUENTIAL; this gives three groups: [ISNULL], [COMPARE], [ASSIGN,
        // RETURN].
        TransformModelDesc desc = TransformModelDesc.transformModelDesc()
                .action(TransformModelDesc.TransAction.ISNULL)
                .condition(TransformModelDesc.TransCondition.CASE).action(TransformModelDesc.TransAction.COMPARE)
                .condition(TransformModelDesc.TransCondition.THEN).action(TransformModelDesc.TransAction.ASSIGN)
                .action(TransformModelDesc.TransAction.RETURN);
        assertEquals(3, desc.getActionList().size());
        String text = desc.toString();
        assertTrue(text.contains("transCondition=SEQUENTIAL, actionList=[ISNULL]"), text);
        assertTrue(text.contains("transCondition=CASE, actionList=[COMPARE]"), text);
        assertTrue(text.contains("transCondition=THEN, actionList=[ASSIGN, RETURN]"), text);
        // The boolean constructor yields one group with a null condition and the QUERY action.
        assertTrue(new TransformModelDesc(true).toString().contains("transCondition=null, actionList=[QUERY]"));

        QueryDesc query = new QueryDesc();
        // eq, and and or each return the same QueryDesc, so calls chain on one object.
        assertSame(query, query.eq("name", "x").and().eq("id", "1").or());
    }
}
