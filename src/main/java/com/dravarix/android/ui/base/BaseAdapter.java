package com.dravarix.android.ui.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A wrapper to RecyclerView.Adapter which makes handling with different View-types
 * and their Views items easier.
 *
 * @param <T> The type of the state passed to the ItemViewManagers
 */
public class BaseAdapter<T> extends RecyclerView.Adapter<Holder> {

	/**
	 * A view type is the hashCode of an item's class. mTypeMap turns a view type back into the
	 * class, and mManagerMap picks that class's manager.
	 */
	private final Map<Integer,Class> mTypeMap;
	private final Map<Class,ItemViewManager> mManagerMap;
	private final List<Object> mDataList;
	private final Context mContext;
	private final T mState;


	public BaseAdapter(Context context, T mainState ) {
		this.mContext = context;
		this.mState = mainState;

		this.mTypeMap = new HashMap<Integer, Class>();
		this.mManagerMap = new HashMap<Class, ItemViewManager>();
		this.mDataList = new ArrayList<Object>();
	}


	/**
	 * Registers an ItemViewManager for a specific data type. The view type of an
	 * item is determined by the class of the item.
	 *
	 * @param objClass
	 * 			The data type
	 * @param manager
	 * 			The manager creating and binding the views for this data type
	 */
	public<D> void register( Class<D> objClass, ItemViewManager<D,? extends View,T> manager ) {
		// do not register twice with different viewtypes
		if ( mManagerMap.containsKey( objClass ) ) {
			// Registering a class again only replaces its manager; its view type stays the same.
			mManagerMap.put( objClass, manager );
		} else {
			mTypeMap.put(objClass.hashCode(), objClass);
			mManagerMap.put(objClass, manager);
		}
	}

	protected void ensureRegistered( Object obj ) {
		// The check uses the exact runtime class, so an instance of a subclass of a registered
		// class is rejected.
		if ( !mTypeMap.containsKey( obj.getClass().hashCode() ) )
			throw new IllegalArgumentException( "ItemViewManager not registered for object type: " + obj.getClass() );
	}

	public void unRegister( Class<?> objClass ) {
		if ( mTypeMap.containsKey( objClass.hashCode() ) ) {
			mTypeMap.remove( objClass.hashCode() );
			mManagerMap.remove( objClass );

			// Delete all objects with the specified class
			Iterator<Object> it = mDataList.iterator();
			// Items of the removed class are dropped so that no position refers to a class without
			// a manager. The adapter is not notified here.
			while ( it.hasNext() )
				if ( it.next().getClass().equals( objClass ) ) it.remove();
		}
	}

	public Context getContext() {
		return mContext;
	}

	public T getState() {
		return mState;
	}

	public List<Object> getItems() {
		// Returns a copy, so changing it does not change the adapter.
		return new ArrayList<Object>( mDataList );
	}


	// -------------------------------------------------------------------------
	// Implement View handling

		@Override
		public final Holder onCreateViewHolder( ViewGroup parent, int viewType ) {

			// viewType comes from getItemViewType as a class hash and maps back to the registered
			// class.
			ItemViewManager manager = mManagerMap.get( mTypeMap.get( viewType ) );
			View v = manager.createView( mContext, parent );

			return new Holder( v );
		}

		/**
		 * Binds the item at the given position using the ItemViewManager
		 * registered for the item's class.
		 */
		@Override
		public final void onBindViewHolder( Holder holder, int position) {
			Object item = getItemAt(position);
			ItemViewManager manager = mManagerMap.get( item.getClass() );
			manager.bindData( holder.itemView, item, position, mState, holder, this );
		}

		@Override
		public int getItemViewType( int position ) {
			return getItemAt(position).getClass().hashCode();
		}


	// -------------------------------------------------------------------------
	// Implement Adapter-operations

		public Object getItemAt( int position ) {
			return mDataList.get( position );
		}

		/**
		 * None of the mutating methods notify the RecyclerView; callers must call the notify
		 * methods themselves.
		 */
		public void add( Object obj ) {
			ensureRegistered( obj );
			mDataList.add( obj );
		}

		public void add( int index, Object obj ) {
			ensureRegistered( obj );
			mDataList.add( index, obj );
		}

		public void addAll( Collection<?> objects ) {
			for ( Object obj : objects )
				ensureRegistered( obj );

			mDataList.addAll( objects );
		}

		public void addAll( int index, Collection<?> objects ) {
			for ( Object obj : objects )
				ensureRegistered( obj );

			mDataList.addAll( index, objects );
		}

		public void setItem( int index, Object newItem ) {
			ensureRegistered( newItem );

			mDataList.set( index, newItem );
		}

		public Object remove( int index ) {
			return mDataList.remove( index );
		}

		public void clear() {
			mDataList.clear();
		}

		public boolean isItemOfType( int itemPosition, Class<?> classType ) {
			Class<?> itemType = getItemAt(itemPosition).getClass();
			return classType.equals(itemType);
		}

		public void move( int fromIndex, int toIndex ) {
			// Removing first shifts later items, so toIndex refers to the shortened list. For
			// example, move(1, 3) on [a,b,c,d] gives [a,c,d,b].
			mDataList.add( toIndex, mDataList.remove( fromIndex ) );
		}

		/**
		 * Keys are adapter positions of the matching items.
		 */
		public Map<Integer,Object> getItemsOfDataType( Class<?> dataType ) {
			Map<Integer,Object> result = new HashMap<Integer, Object>();
			for ( int i = 0; i < getItemCount(); i++ ) {
				Object item = getItemAt( i );
				if ( dataType.equals( item.getClass() ) ) result.put( i, item );
			}
			return result;
		}

		/**
		 * The scan includes startPosition and steps by one. It returns -1 on leaving the list, and
		 * also when startPosition is out of range.
		 */
		public int findNearestPositionOfType( Class t, int startPosition, boolean reverse ) {
			int index = startPosition;
			while ( index < getItemCount() && index >= 0 ) {
				Class cls = getItemAt( index ).getClass();
				if ( t.equals( cls ) ) {
					return index;
				}
				index += reverse ? -1 : 1;
			}
			return -1;
		}


	// -------------------------------------------------------------------------
	// Implement convenient index-query & view updating

		@Override
		public int getItemCount() {
			return mDataList.size();
		}

		public int indexOf( Object obj ) {
			return mDataList.indexOf( obj );
		}

		/**
		 * Finds the first item that is equal to item; when none is found it notifies nothing and
		 * returns -1.
		 */
		public int notifyItemChanged( Object item ) {
			int idx = indexOf( item );
			if ( idx > -1 ) notifyItemChanged( idx );
			return idx;
		}

		public int notifyItemRemoved( Object item ) {
			int idx = indexOf( item );
			if ( idx > -1 ) notifyItemRemoved( idx );
			return idx;
		}

}
