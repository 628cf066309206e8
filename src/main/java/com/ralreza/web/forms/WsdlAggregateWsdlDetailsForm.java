/*
 * Identifies one document inside one WSDL of an aggregate by aggregate id, WSDL name and document
 * index, on top of BaseListForm. The nested Document pairs an index with a name.
 */
package com.ralreza.web.forms;

public class WsdlAggregateWsdlDetailsForm extends BaseListForm {
	private static final long serialVersionUID = 1L;

	private Integer _aggregateId;
	/**
	 * An int, so it reads 0 until set, and 0 cannot be told apart from unset.
	 */
	private int _documentIndex;
	private String _wsdlName;

	public Integer getAggregateId() {
		return _aggregateId;
	}

	public void setAggregateId(Integer aggregateId) {
		_aggregateId = aggregateId;
	}

	public int getDocumentIndex() {
		return _documentIndex;
	}

	public void setDocumentIndex(int documentIndex) {
		_documentIndex = documentIndex;
	}

	public String getWsdlName() {
		return _wsdlName;
	}

	public void setWsdlName(String wsdlName) {
		_wsdlName = wsdlName;
	}

	public static class Document {
		private int _index;
		private String _name;

		public int getIndex() {
			return _index;
		}

		public void setIndex(int index) {
			_index = index;
		}

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			_name = name;
		}
	}
}
