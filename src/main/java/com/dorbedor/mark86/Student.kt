package com.dorbedor.mark86

/** 学生：学号与姓名 */
class Student(val sid: String, val name: String)
