package pl.dormezo.mpp.ui.authorization.configparams;

import com.vaadin.ui.TextField;

import lombok.Getter;
import lombok.Setter;

/**
 * Editor fields of one grid row.
 */
@Getter
@Setter
class ComponentHolder {

    private TextField areaTextField;
    private TextField codeTextField;
    private TextField valueTextField;
}
