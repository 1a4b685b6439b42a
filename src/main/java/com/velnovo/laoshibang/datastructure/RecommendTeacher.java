package com.velnovo.laoshibang.datastructure;

/**
 * 推荐老师
 */

public class RecommendTeacher extends Teacher
{
}
