/*
 * Evaluates parameter(...) path expressions against an intercepted call, such as
 * parameter([0].list[1].name), by splitting them on dots and stepping from the argument array
 * through indexes, fields, zero-argument methods and map keys. nativeHandle drives the walk: each
 * token is classified, resolved by reflection through get(), and recorded in a TypeEnumObject.
 * When the caller asks for caching, the finished token list is stored per cache key and
 * ParameterEnum. Later calls for that key replay the stored types, Field and Method objects and
 * indexes without parsing again. StringTokenAnalysis holds the rules for splitting and classifying
 * the text.
 */
package com.rentedex.capcommon.trace.client.method.explain;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解析 parameter(...) 表达式，从方法入参开始逐级取值
 * 1.可以指定无参方法 PBean.getName()
 * 2.可以是属性
 * 3.参数可以是map对象
 * 4.可以是数组对象
 */
public abstract class AbstractTraceMethodParameterAnalysis {
    private StringTokenAnalysis stringTokenAnalysis = new StringTokenAnalysis();
    /**
     * The outer key is the caller's cache key and the inner key separates the value and span-name
     * expressions of that key; each list holds one resolved step per token.
     */
    private final ConcurrentHashMap<String, Map<ParameterEnum, List<TypeEnumObject>>> cache = new ConcurrentHashMap<>();
    private Logger logger = LoggerFactory.getLogger(AbstractTraceMethodParameterAnalysis.class);

    /**
     * Returns the stored list or a fresh empty one; the fresh list is not stored here, so it only
     * becomes cached if nativeHandle later calls setCache.
     */
    private List<TypeEnumObject> getCache(String cacheKey, ParameterEnum parameterEnum) {
        Map<ParameterEnum, List<TypeEnumObject>> map = mapCache(cacheKey);
        List<TypeEnumObject> list = map.get(parameterEnum);
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    private void setCache(String cacheKey, ParameterEnum parameterEnum, List<TypeEnumObject> list) {
        Map<ParameterEnum, List<TypeEnumObject>> map = mapCache(cacheKey);
        map.put(parameterEnum, list);
    }

    /**
     * Double-checked creation: the lock makes racing threads install a single inner map per key,
     * so entries put by one thread are not lost in a map that another thread replaced.
     */
    private Map<ParameterEnum, List<TypeEnumObject>> mapCache(String cacheKey) {
        Map<ParameterEnum, List<TypeEnumObject>> map = cache.get(cacheKey);
        if (map == null) {
            synchronized (cache) {
                map = cache.get(cacheKey);
                if (map == null) {
                    map = new ConcurrentHashMap<>();
                    cache.put(cacheKey, map);
                }
            }
        }
        return map;
    }

    /**
     * 构建名称
     *
     * @param traceMethodValue 配置的表达式
     * @param nextTarget       下一层目标对象 递归到下层就不是原对象了
     * @param startArguments   原始入参
     * @return 值
     */
    protected Object nativeHandle(String traceMethodValue, Object nextTarget, Object[] startArguments, String cacheKey,boolean cacheFlag,ParameterEnum parameterEnum) throws Exception {
        // An empty list means this key and slot have not been resolved yet, so the expression is
        // parsed; a non-empty list replays the stored steps and traceMethodValue is ignored.
        List<TypeEnumObject> cacheList = getCache(cacheKey, parameterEnum);
        boolean isCache = true;
        if (cacheList == null || cacheList.isEmpty()) {
            isCache = false;
        }
        logger.debug("isCache {}",isCache);
        String[] tokens = null;
        int loopSize;
        if (isCache) {
            loopSize = cacheList.size();
        } else {
            tokens = stringTokenAnalysis.split(traceMethodValue);
            loopSize = tokens.length;
        }
        for (int i = 0; i < loopSize; i++) {
            String s;
            TypeEnum typeEnum;
            if (isCache) {
                s = cacheList.get(i).getToken();
                typeEnum = cacheList.get(i).getTypeEnum();
            }else {
                // On the first pass the record is appended before the handlers run, because
                // getField, getMethod and getArrayIndex write the resolved Field, Method or index
                // into cacheList.get(i).
                TypeEnumObject typeEnumObject = new TypeEnumObject();
                cacheList.add(typeEnumObject);
                s = tokens[i];
                cacheList.get(i).setToken(s);
                // A Map target forces a key lookup whatever the token looks like, so a token such
                // as name() is read as a map key rather than invoked.
                if (nextTarget instanceof Map) {
                    typeEnum = TypeEnum.MAP;
                } else {
                    typeEnum = stringTokenAnalysis.getStringType(s);
                }
                cacheList.get(i).setTypeEnum(typeEnum);
            }
            // Each case replaces nextTarget with the value of the next step; for tokens [0],
            // list[1], name it reads args[0], then element 1 of that object's list field, then
            // that element's name field.
            switch (typeEnum) {
                case OBJECT:
                    nextTarget = handleObject(isCache, cacheList, nextTarget, i, s);
                    break;
                case METHOD:
                    Method method = getMethod(isCache, cacheList, nextTarget, i, s);
                    // Invoked with no arguments; on replay the Method comes from the cache.
                    nextTarget = method.invoke(nextTarget);
                    break;
                case ARRAY:
                    nextTarget = handleArray(s, i, nextTarget, startArguments, isCache, cacheList);
                    break;
                case MAP:
                    nextTarget = handleMap(nextTarget, s);
                    break;
            }
        }
        // Reached only if every step succeeded, so a failed pass stores nothing and the next call
        // parses again.
        if (cacheFlag) {
            setCache(cacheKey, parameterEnum, cacheList);
        }
        return nextTarget;
    }

    /**
     * Reads a declared field of the current target; when there is no such field it falls back to a
     * map lookup and rewrites the step's type to MAP, so replays go straight to handleMap. A null
     * map value counts as failure.
     */
    private Object handleObject(boolean isCache, List<TypeEnumObject> cacheList, Object nextTarget, int i, String s) throws Exception {
        try {
            Field field = getField(isCache, cacheList, nextTarget, i, s);
            if (field != null) {
                return field.get(nextTarget);
            }
        } catch (NoSuchFieldException e) {
            // 没有该属性时按map处理
        }
        Object mapValue = handleMap(nextTarget, s);
        if (mapValue != null) {
            cacheList.get(i).setTypeEnum(TypeEnum.MAP);
            return mapValue;
        } else {
            throw new RuntimeException(s + " field handle fail");
        }
    }

    /**
     * Null and non-Map targets both throw; a missing key returns null.
     */
    private Object handleMap(Object nextTarget, String key) {
        if (nextTarget instanceof Map) {
            return ((Map) nextTarget).get(key);
        } else {
            throw new RuntimeException("target is not map");
        }
    }

    private Field getField(boolean isCache, List<TypeEnumObject> cacheList, Object nextTarget, int i, String s) throws Exception {
        return (Field)get(isCache, cacheList, nextTarget, i, s, new DefaultName(),true);
    }

    /**
     * Drops everything from the last '(' onward, so getName() resolves to the zero-argument method
     * getName.
     */
    private Method getMethod(boolean isCache, List<TypeEnumObject> cacheList, Object nextTarget, int i, String s) throws Exception {
        s = s.substring(0, s.lastIndexOf("("));
        return (Method)get(isCache, cacheList, nextTarget, i, s, new DefaultName(),false);
    }

    /**
     * For array tokens the field name is the text before the last '[', so items[3] reads the field
     * items.
     */
    private Field getArrayField(boolean isCache, List<TypeEnumObject> cacheList, Object nextTarget, int i, String s) throws Exception {
        return (Field)get(isCache, cacheList, nextTarget, i, s, new Name() {
            @Override
            public String name(String s) {
                return stringTokenAnalysis.getArrayFieldName(s);
            }
        },true);
    }

    /**
     * 获取属性名称 例如 items[3] 需要获取 items
     */
    private static interface Name {
        String name(String s);
    }

    private static class DefaultName implements Name {
        @Override
        public String name(String s) {
            return s;
        }
    }

    /**
     * On replay returns the Field or Method stored for step i without checking the target's class.
     * Otherwise it looks the member up with getDeclaredField or getDeclaredMethod, which search
     * only the runtime class and not its superclasses. It then makes the member accessible even if
     * private and stores it. A failed lookup propagates as NoSuchFieldException or
     * NoSuchMethodException.
     */
    private Object get(boolean isCache, List<TypeEnumObject> cacheList, Object nextTarget, int i, String s,Name name,boolean fieldFlag) throws Exception {
        if (isCache) {
            return cacheList.get(i).getObject();
        } else {
            String fieldName = name.name(s);
            Class c =  nextTarget.getClass();
            Object o;
            if (fieldFlag) {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                o = field;
            }else {
                Method method = c.getDeclaredMethod(fieldName);
                method.setAccessible(true);
                o = method;
            }
            cacheList.get(i).setObject(o);
            return o;
        }
    }

    /**
     * The index is parsed once and read back from the cache afterwards.
     */
    private int getArrayIndex(boolean isCache, List<TypeEnumObject> cacheList, int i, String s) {
        if (isCache) {
            return cacheList.get(i).getArrayIndex();
        } else {
            int index = stringTokenAnalysis.getArrayIndex(s);
            cacheList.get(i).setArrayIndex(index);
            return index;
        }
    }

    /**
     * Only the step's index matters when it is the first token or when the current target is
     * already a List; otherwise the name before '[' selects a field whose value is indexed. Only
     * Object[] and List values can be indexed, so a primitive array reaches the error, and an
     * index past the end throws the usual out-of-bounds exception.
     */
    private Object handleArray(String s, int i, Object nextTarget, Object[] startArguments, boolean isCache, List<TypeEnumObject> cacheList) throws Exception {
        int arrayIndex = getArrayIndex(isCache, cacheList, i, s);
        Object fieldTarget;
        //第一次为原始入参
        if (i == 0) {
            fieldTarget = startArguments;
        } else {
            //对于数组只涉及一层递归，不可能出现数组里面的元素会是数组
            //所以这里直接判断目标类型了
            if (nextTarget instanceof List) {
                fieldTarget = nextTarget;
            } else {
                Field field = getArrayField(isCache, cacheList, nextTarget, i, s);
                fieldTarget = field.get(nextTarget);
            }
        }
        if (fieldTarget instanceof Object[]) {
            return ((Object[]) fieldTarget)[arrayIndex];
        } else if (fieldTarget instanceof List) {
            return ((List<Object>) fieldTarget).get(arrayIndex);
        } else {
            throw new RuntimeException(s + " is not array type");
        }
    }

    /**
     * 获取pattern
     *
     * @return
     */
    protected String parameterPattern() {
        // Accepts only expressions whose path starts with an argument index, such as
        // parameter([0].id); subclasses return this from pattern().
        return "\\s*parameter\\s*\\(\\[\\d+\\].*\\)\\s*";
    }

    private class StringTokenAnalysis {
        /**
         * Only its length is used, to cut the keyword off the front of the expression.
         */
        private final String startWord = "parameter";
        private static final int LEVEL_BEGIN = 0;

        /**
         * 表达式分词
         *
         * @param value 表达式 解析表达式分词
         *              如  parameter([0].list[1].name)
         *              转换 [0]
         *              list[1]
         *              name
         *              parameter(0[1].List,a,b,c)
         *              转换
         *              0[1]
         *              List,a,b,c
         */
        private String[] split(String value) {
            // Relies on the pattern having matched: after the keyword is removed, the first and
            // last characters are dropped as the parentheses, so parameter([0].list[1].name)
            // becomes [0].list[1].name and then three tokens.
            value = value.trim().substring(startWord.length()).trim();
            value = value.substring(1);
            value = value.substring(0, value.length() - 1).trim();
            // An empty body yields one empty token.
            if (StringUtils.isBlank(value)) {//parameter()
                return new String[]{value};
            }

            // Throws if the parentheses before the first comma do not balance.
            IndexClass indexClass = indexList(value, '.', ',');

            List<String> retList = new ArrayList<>();
            if (!indexClass.indexList.isEmpty()) {
                for (int i = 0; i < indexClass.indexList.size(); i++) {
                    if (i == 0) {
                        retList.add(value.substring(0, indexClass.indexList.get(i)));
                    }
                }
            }
            // Splits on every dot, including dots inside parentheses.
            return value.split("\\.");
        }

        /**
         * Scans up to the first breakChar, if one is given, and records that position in endIndex.
         * '(' lowers the depth and ')' raises it, and indexChar positions are kept only at depth
         * zero. For a.b(c.d).e with '.', the dots at 1 and 8 are kept and the one at 5 is skipped.
         * Unbalanced parentheses throw.
         */
        private IndexClass indexList(String value, char indexChar, Character breakChar) {
            char[] chars = value.toCharArray();
            int level = LEVEL_BEGIN;
            List<Integer> indexList = new ArrayList<>();
            int endIndex = -1;
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                if (breakChar != null && c == breakChar) {
                    endIndex = i;
                    break;
                }
                if (c == '(') {
                    level--;
                } else if (c == ')') {
                    level++;
                } else if (c == indexChar) {
                    if (level == LEVEL_BEGIN) {
                        indexList.add(i);
                    }
                }
            }
            if (level != LEVEL_BEGIN) {//抛出异常
                throw new RuntimeException("error method expression");
            }
            IndexClass indexClass = new IndexClass();
            indexClass.indexList = indexList;
            indexClass.level = level;
            indexClass.endIndex=endIndex;
            return indexClass;
        }

        /**
         * ARRAY is tested first, so a token that ends in [n] is an array step even if it contains
         * parentheses; METHOD requires the token to end with ')'.
         */
        private TypeEnum getStringType(String s) {
            if (s.matches(".*\\[\\d+\\]")) {
                return TypeEnum.ARRAY;
            }
            if (s.matches(".*\\(.*\\)")) {
                return TypeEnum.METHOD;
            }
            return TypeEnum.OBJECT;
        }

        /**
         * Takes the digits between the last '[' and the last ']', so list[12] gives 12; digits
         * beyond int range make Integer.valueOf throw.
         */
        private int getArrayIndex(String s) {
            int closeIndex = s.lastIndexOf("]");
            String beforeClose = s.substring(0, closeIndex);
            int openIndex = beforeClose.lastIndexOf("[");
            return Integer.valueOf(beforeClose.substring(openIndex + 1));
        }

        private String getArrayFieldName(String s) {
            int openIndex = s.lastIndexOf("[");
            return s.substring(0, openIndex);
        }

        private List<String> methodParamSplit(String s) {
            int paramIndex = s.indexOf("(");
            int paramEndIndex = s.lastIndexOf(")");
            String params = s.substring(paramIndex + 1, paramEndIndex - 1);
            IndexClass indexClass = indexList(params, ',', null);
            if (indexClass.level != LEVEL_BEGIN) {
                throw new RuntimeException("error method expression");
            }
            List<String> parameters = new ArrayList<>();
            if (indexClass.indexList.isEmpty()) {//无参调用或只有一个参数
                if (StringUtils.isNotBlank(params)) {
                    parameters.add(params);
                }
            }else {
                for (int i = 0; i < indexClass.indexList.size(); i++) {
                    if (i == 0) {
                        parameters.add(params.substring(0, indexClass.indexList.get(i)));
                    }else {
                        parameters.add(params.substring(indexClass.indexList.get(i - 1) + 1, indexClass.indexList.get(i)));
                    }
                    if (i == indexClass.indexList.size() - 1) {
                        parameters.add(params.substring(indexClass.indexList.get(i) + 1));
                    }
                }
            }
            return parameters;
        }

    }

    /**
     * Result of indexList: the kept separator positions, the final depth, which is zero whenever
     * it returns, and where scanning stopped, or -1 if no break char was met.
     */
    private static class IndexClass {
        private List<Integer> indexList;
        private int level;
        private int endIndex;

    }

    private Object handleMethod(String s, Object invokeObject, Object[] startArguments) throws Exception {
        List<String> parameters = stringTokenAnalysis.methodParamSplit(s);

        if (!parameters.isEmpty()) {
            List<MethodParam> methodParamList = getMethodParams(parameters, invokeObject, startArguments);
            Method invokeMethod = getMethod(s, invokeObject, methodParamList, startArguments);
            return invokeMethod.invoke(invokeObject, methodParamList);
        } else {
            Method invokeMethod = getMethod(s, invokeObject, null, startArguments);
            return invokeMethod.invoke(invokeObject);
        }
    }

    private Method getMethod(String s, Object invokeObject, List<MethodParam> methodParamList, Object[] startArguments) {
        String paramText = s.substring(s.indexOf("(") + 1, s.lastIndexOf(")"));
        boolean staticMethodFlag = true;
        if (paramText.trim().startsWith("[")) {
            staticMethodFlag = false;
        }
        return null;
    }

    private List<MethodParam> getMethodParams(List<String> parameters, Object invokeObject, Object[] startArguments) throws Exception {
        List<MethodParam> retList = new ArrayList<>();
        for (String parameter : parameters) {
            Object o = nativeHandle(parameter, invokeObject, startArguments,null,false,null);
            MethodParam methodParam = new MethodParam();
            methodParam.paramClass = o.getClass();
            methodParam.paramValue = o;
            retList.add(methodParam);
        }
        return retList;
    }

    @Data
    private static class AnalysisParam {
        private TypeEnum typeEnum;
        private String token;

        public AnalysisParam() {
        }
    }

    private static class MethodParam<T> {
        private Class<T> paramClass;
        private T paramValue;
    }

    /**
     * How a token is resolved: index into an array or list, declared field, zero-argument method,
     * or map key.
     */
    private enum TypeEnum {
        ARRAY, OBJECT, METHOD, MAP
    }

    /**
     * Selects the cache slot, so a value expression and a span-name expression can share one cache
     * key.
     */
    protected enum ParameterEnum{
        VALUE,SPAN_NAME
    }

    /**
     * One resolved step: the token text, its type, the reflected Field or Method for field, method
     * and array-field steps, and the parsed index for array steps. Lombok generates the accessors.
     */
    @Data
    private static class TypeEnumObject {
        TypeEnum typeEnum;
        Object object;
        String token;
        int arrayIndex;
    }

    public static void main(String[] args) {
        char c='(';
        char c2=')';
        System.out.println(c);
        System.out.println(c=='(');
        System.out.println(c2);
    }
}
