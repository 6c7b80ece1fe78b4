/*
 * Describes a transform function as a list of Actions, each pairing a TransCondition with an
 * ordered list of TransActions. condition starts a new Action and action appends to the latest
 * one, so call order forms blocks: condition(CASE).action(COMPARE).condition(THEN).action(ASSIGN)
 * yields two Actions with one TransAction each.
 */
package com.rentedex.capcommon.trace.client.model.transform;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据转化描述
 *
 */
@Data
public class TransformModelDesc {


    public static TransformModelDesc transformModelDesc() {
        return new TransformModelDesc();
    }

    public TransformModelDesc() {
    }

    /**
     * Field initializers have already run, so actionList is non-null here, and either flag value
     * gives one Action holding QUERY with a null condition.
     */
    public TransformModelDesc(boolean query) {
        Action action = new Action();
        action.getActionList().add(TransAction.QUERY);
        actionList.add(action);
    }

    /**
     * 原始值是否有关
     */
    private boolean originValueRelativity;

    /**
     * Holds Action objects, while the Action class's own actionList holds TransActions despite the
     * shared name.
     */
    private List<Action> actionList = new ArrayList<>();

    @Data
    private static class Action {
        private TransCondition transCondition;
        private List<TransAction> actionList = new ArrayList<>();
    }

    public TransformModelDesc condition(TransCondition transCondition) {
        Action action = new Action();
        action.setTransCondition(transCondition);
        getActionList().add(action);
        return this;
    }

    public TransformModelDesc action(TransAction action) {
        // When action comes before any condition, a SEQUENTIAL Action is created to hold it.
        if (actionList.isEmpty()) {
            Action sequentialAction = new Action();
            sequentialAction.setTransCondition(TransCondition.SEQUENTIAL);
            actionList.add(sequentialAction);
        }

        getActionList().get(getActionList().size() - 1).getActionList().add(action);
        return this;
    }

    public enum TransCondition {
        SEQUENTIAL,
        // 条件语句
        CONDITION,
        CASE,
        THEN,
        ELSE,
        LOOP,
        END,
    }

    public enum TransAction {
        ASSIGN,COMPARE,SORT,MAX,MIN,NEWINSTANCE,COMBINE,ISNULL,QUERY,RETURN,SPLITE,
        SUBSTRING,CONTAINS,INDEX,LENGTH,AND,OR,NOT,PLUS,MLT, MINUS, DIV, REMINDER,
        COLLECT,POLL,PUSH
    }


}
