/*
 * Keeps a fixed table of four presenter slots, each holding a name and a state, where an empty
 * name marks a free slot. Name-based methods scan slots in index order and act on the first match,
 * except removePrensenter(String), which clears every match. Index-based methods do not check
 * bounds.
 */
package com.altavo.core;

public class PresenterInfo {
	static final int mMaxPresenter = 4;
	/**
	 * The constructor fills every slot, so the other methods dereference entries without null
	 * checks.
	 */
	PresenterDetail[] PresenterId = new PresenterDetail[mMaxPresenter];
	
	public PresenterInfo()
	{
		
		for(int i=0;i<mMaxPresenter;i++){
			PresenterId[i] = new PresenterDetail();
		}
	}
	
	class PresenterDetail {
		String UserName = "";
		DefineValue.PresenterState State = DefineValue.PresenterState.kNone;
		
		PresenterDetail ()
		{
			
		}
		
		PresenterDetail (String name,DefineValue.PresenterState state)
		{
			State = state;
			UserName = name;
		}
	}

	/**
	 * Returns the name of the first slot whose state matches, or "" when none does. With kNone it
	 * can return "" because a free slot matched.
	 */
	public String getNextPresenter(DefineValue.PresenterState State)
	{
		for(int i=0;i<PresenterId.length;i++){
			if(PresenterId[i].State == State) return PresenterId[i].UserName;
		}
		
		return "";
	}

	public boolean isAnyPresenterPlaying()
	{
		for(int i=0;i<PresenterId.length;i++){
			if(PresenterId[i].State == DefineValue.PresenterState.kPlaying) return true;
		}
		
		return false;
	}
	
	public int getSize() {
		return PresenterId.length;
	}
	
	public int getPresenterCount() 
	{
		int Count = 0;
		for(int i=0;i<PresenterId.length;i++){
			// Only names are counted. A slot blanked by clearPrensenter counts as free even though
			// it keeps its state.
			if(!PresenterId[i].UserName.equals("")) Count ++;
		}
		
		return Count;
	}

	public int getAvailablePosition() 
	{
		for(int i=0;i<PresenterId.length;i++){
			if(PresenterId[i].UserName.equals("")) return i;
		}
		return -1;
	}

	/**
	 * isPresenter("") is true whenever any slot is free, because free slots hold "".
	 */
	public boolean isPresenter(String UserName) 
	{
		for(int i=0;i<PresenterId.length;i++){
			if(PresenterId[i].UserName.equals(UserName)) return true;
		}
		
		return false;
	}

	public boolean hasPrensenter() {
		for(int i=0;i<PresenterId.length;i++){
			if(!PresenterId[i].UserName.equals("") ) return true;
		}
		return false;
	}
	
	/**
	 * Blanks only the name and leaves State, so isAnyPresenterPlaying can still report a slot that
	 * has no name.
	 */
	public void clearPrensenter(int i) {
		PresenterId[i].UserName = "";
	}
	
	public void removeAll(){
		for(int i=0;i<PresenterId.length;i++){
			removePrensenter(i);
		}
	}
	
	public void removePrensenter(String PresenterName){
		for(int i=0;i<PresenterId.length;i++){
			// There is no break, so duplicate names in several slots are all reset.
			if(PresenterId[i].UserName.equals(PresenterName) ) setPrensenter(i,"",DefineValue.PresenterState.kNone);
		}
	}
	
	public void removePrensenter(int idx){
		setPrensenter(idx,"",DefineValue.PresenterState.kNone);
	}
	
	/**
	 * idx must be 0 to 3, or the array access throws. Names are not checked for duplicates.
	 */
	public void setPrensenter(int idx,String PresenterName,DefineValue.PresenterState State) {
		PresenterId[idx].UserName = PresenterName;
		PresenterId[idx].State = State;
	}
	
	public void setPrensenterState(int idx,DefineValue.PresenterState State) {
		PresenterId[idx].State = State;
	}
	
	public void setPrensenterState(String PresenterName,DefineValue.PresenterState State) {
		int idx = getPrensenterPosition(PresenterName);
		if(idx != -1)PresenterId[idx].State = State;
	}

	public void setAllWaitForStop() {
		for(int i=0;i<PresenterId.length;i++){
			// Only kPlaying slots change, and slots in every other state keep their state.
			if(PresenterId[i].State == DefineValue.PresenterState.kPlaying) PresenterId[i].State = DefineValue.PresenterState.kWaitForStop;
		}
	}

	public void setWaitForStop(String Presenter) {
		for(int i=0;i<PresenterId.length;i++){
			// Marks only the first matching slot, whatever its current state.
			if(PresenterId[i].UserName.equals(Presenter)){
				PresenterId[i].State = DefineValue.PresenterState.kWaitForStop;
				break;
			}
		}
	}

	public String getPrensenter(int idx){
		return PresenterId[idx].UserName;
	}

	public DefineValue.PresenterState getPrensenterState(String PresenterName) {
		for(int i=0;i<PresenterId.length;i++){
			if(PresenterId[i].UserName.equals(PresenterName)) return PresenterId[i].State;
		}
		
		// An unknown name returns kNone, the same value as a listed presenter whose state is
		// kNone.
		return DefineValue.PresenterState.kNone;
	}

	public int getPrensenterPosition(String PresenterName) {
		for(int i=0;i<PresenterId.length;i++){
			if(PresenterId[i].UserName.equals(PresenterName)) return i;
		}
		
		return -1;
	}
	
}
