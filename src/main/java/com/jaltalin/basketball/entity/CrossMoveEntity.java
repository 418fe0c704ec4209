/*
 * Holds one cross move record as public fields, filled either field by field through the empty
 * constructor or all at once through the full constructor. Most fields are strings, including the
 * ratings, view count and duration. Implementing Serializable lets instances go through Java
 * serialization, and toString prints every field.
 */
package com.jaltalin.basketball.entity;

import java.io.Serializable;

public class CrossMoveEntity implements Serializable
{
	public int id;
	public String author;// 添加或修改该技术（交叉战术动作）的人；
	public String moveCategory;// 交叉技术动作所属类别；
	public String title;// 交叉技术动作名；
	public String titleEn;// 交叉技术动作所名，英文表示
	public String descFlag;// 是否含有说明；
	public String description;// 交叉技术动作的说明；
	public String practiseSteps; // 该交叉技术的动作步骤说明
	public String baseMoves; // 组成该交叉技术的基本技术动作，与技术表相关联，通过技术名称的组合说明；
	public String useTime; // 动作的用时（秒）
	/**
	 * The 1-5 range for difficulty and the rating is not checked here, so any string is accepted.
	 */
	public String hardRate; // 动作的难度系数(1-5)；
	public String lookRate; // 视频的查看次数；
	public String levelRate; // 动作的用户评价（1-5）
	public String url; // cdn中的url地址
	public String youkuUrl; // youku中的url地址
	public String sinaUrl; // sina中的url地址； 
	public String five6Url; // 56中的url地址
	
	
	public CrossMoveEntity(){ 
	}
 
	/**
	 * Each argument goes to the field of the same name, with no checks, so null strings stay null.
	 */
	public CrossMoveEntity(int id, String author, String moveCategory,
			String title, String titleEn, String descFlag, String description,
			String practiseSteps, String baseMoves, String useTime,
			String hardRate, String lookRate, String levelRate, String url,
			String youkuUrl, String sinaUrl, String five6Url) {
		super();
		this.id = id;
		this.author = author;
		this.moveCategory = moveCategory;
		this.title = title;
		this.titleEn = titleEn;
		this.descFlag = descFlag;
		this.description = description;
		this.practiseSteps = practiseSteps;
		this.baseMoves = baseMoves;
		this.useTime = useTime;
		this.hardRate = hardRate;
		this.lookRate = lookRate;
		this.levelRate = levelRate;
		this.url = url;
		this.youkuUrl = youkuUrl;
		this.sinaUrl = sinaUrl;
		this.five6Url = five6Url;
	} 
	
	/**
	 * Returns the same value as the public title field.
	 */
	public String get_title() {
		return title;
	}

	@Override
	public String toString() {
		// The text starts with Recommend rather than the class name, so a log search for
		// CrossMoveEntity will not match it.
		return "Recommend [id=" + id + ", author=" + author + ", moveCategory="
				+ moveCategory + ", title=" + title + ", titleEn=" + titleEn
				+ ", descFlag=" + descFlag + ", description=" + description
				+ ", practiseSteps=" + practiseSteps + ", baseMoves="
				+ baseMoves + ", useTime=" + useTime + ", hardRate=" + hardRate
				+ ", lookRate=" + lookRate + ", levelRate=" + levelRate
				+ ", url=" + url + ", youkuUrl=" + youkuUrl + ", sinaUrl="
				+ sinaUrl + ", five6Url=" + five6Url + "]";
	}

}
