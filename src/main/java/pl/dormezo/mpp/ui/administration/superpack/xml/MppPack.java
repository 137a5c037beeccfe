package pl.dormezo.mpp.ui.administration.superpack.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Java content class for anonymous complex type.
 * <p/>
 * The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType>
 *   &lt;choice maxOccurs="unbounded" minOccurs="0">
 *     &lt;element name="checkNoActiveSession">
 *       &lt;complexType>
 *         &lt;simpleContent>
 *           &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *             &lt;attribute name="message" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *             &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
 *             &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
 *           &lt;/extension>
 *         &lt;/simpleContent>
 *       &lt;/complexType>
 *     &lt;/element>
 *     &lt;element name="createProfile">
 *       &lt;complexType>
 *         &lt;simpleContent>
 *           &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *             &lt;attribute name="code" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *             &lt;attribute name="defaultTag" type="{http://www.w3.org/2001/XMLSchema}string" default="" />
 *             &lt;attribute name="addTagAutomaticallyToNewParameters" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *             &lt;attribute name="addTagAutomaticallyToNewFunctions" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *             &lt;attribute name="useTagToFilterParameters" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *             &lt;attribute name="useTagToFilterFunctions" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *             &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
 *             &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
 *           &lt;/extension>
 *         &lt;/simpleContent>
 *       &lt;/complexType>
 *     &lt;/element>
 *     &lt;element name="setProfile">
 *       &lt;complexType>
 *         &lt;simpleContent>
 *           &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *             &lt;attribute name="profile" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *             &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
 *             &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
 *           &lt;/extension>
 *         &lt;/simpleContent>
 *       &lt;/complexType>
 *     &lt;/element>
 *     &lt;element name="createRegion">
 *       &lt;complexType>
 *         &lt;simpleContent>
 *           &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *             &lt;attribute name="code" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *             &lt;attribute name="initialVersionCode" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *             &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
 *             &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
 *           &lt;/extension>
 *         &lt;/simpleContent>
 *       &lt;/complexType>
 *     &lt;/element>
 *     &lt;element name="createVersion">
 *       &lt;complexType>
 *         &lt;simpleContent>
 *           &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *             &lt;attribute name="region" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *             &lt;attribute name="srcVersion" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *             &lt;attribute name="dstVersion" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *             &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
 *             &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
 *           &lt;/extension>
 *         &lt;/simpleContent>
 *       &lt;/complexType>
 *     &lt;/element>
 *     &lt;element name="setVersion">
 *       &lt;complexType>
 *         &lt;simpleContent>
 *           &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *             &lt;attribute name="region" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *             &lt;attribute name="version" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *             &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
 *             &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
 *           &lt;/extension>
 *         &lt;/simpleContent>
 *       &lt;/complexType>
 *     &lt;/element>
 *     &lt;element name="loadFunctions">
 *       &lt;complexType>
 *         &lt;sequence>
 *           &lt;element name="filter" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" />
 *         &lt;/sequence>
 *         &lt;attribute name="file" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *         &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
 *         &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
 *       &lt;/complexType>
 *     &lt;/element>
 *     &lt;element name="loadParams">
 *       &lt;complexType>
 *         &lt;sequence>
 *           &lt;element name="filter" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" />
 *         &lt;/sequence>
 *         &lt;attribute name="file" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *         &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
 *         &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
 *       &lt;/complexType>
 *     &lt;/element>
 *     &lt;element name="deleteFunctions">
 *       &lt;complexType>
 *         &lt;sequence>
 *           &lt;element name="filter" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" />
 *         &lt;/sequence>
 *         &lt;attribute name="file" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *         &lt;attribute name="leftSelected" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *         &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
 *         &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
 *       &lt;/complexType>
 *     &lt;/element>
 *     &lt;element name="deleteParams">
 *       &lt;complexType>
 *         &lt;sequence>
 *           &lt;element name="filter" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" />
 *         &lt;/sequence>
 *         &lt;attribute name="file" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *         &lt;attribute name="leftSelected" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *         &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
 *         &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
 *       &lt;/complexType>
 *     &lt;/element>
 *     &lt;element name="multiLoadParams">
 *       &lt;complexType>
 *         &lt;sequence>
 *           &lt;element name="filter" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" />
 *         &lt;/sequence>
 *         &lt;attribute name="files" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *         &lt;attribute name="region" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *         &lt;attribute name="versions" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *         &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
 *         &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
 *       &lt;/complexType>
 *     &lt;/element>
 *     &lt;element name="multiLoadFunctions">
 *       &lt;complexType>
 *         &lt;sequence>
 *           &lt;element name="filter" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" />
 *         &lt;/sequence>
 *         &lt;attribute name="files" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *         &lt;attribute name="region" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *         &lt;attribute name="versions" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *         &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
 *         &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
 *       &lt;/complexType>
 *     &lt;/element>
 *     &lt;element name="multiLoadDomain">
 *       &lt;complexType>
 *         &lt;sequence>
 *           &lt;element name="filter" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" />
 *         &lt;/sequence>
 *         &lt;attribute name="removeNotInFile" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *         &lt;attribute name="files" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *         &lt;attribute name="region" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *         &lt;attribute name="versions" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *         &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
 *         &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
 *       &lt;/complexType>
 *     &lt;/element>
 *     &lt;element name="loadDomain">
 *       &lt;complexType>
 *         &lt;sequence>
 *           &lt;element name="filter" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" />
 *         &lt;/sequence>
 *         &lt;attribute name="file" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *         &lt;attribute name="removeNotInFile" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *         &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
 *         &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
 *       &lt;/complexType>
 *     &lt;/element>
 *     &lt;element name="loadSandbox">
 *       &lt;complexType>
 *         &lt;sequence>
 *           &lt;element name="filter" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" />
 *         &lt;/sequence>
 *         &lt;attribute name="file" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *         &lt;attribute name="removeNotInFile" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *         &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
 *         &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
 *       &lt;/complexType>
 *     &lt;/element>
 *     &lt;element name="loadRolesAndRights">
 *       &lt;complexType>
 *         &lt;attribute name="file" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *         &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
 *         &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
 *       &lt;/complexType>
 *     &lt;/element>
 *     &lt;element name="loadRegions">
 *       &lt;complexType>
 *         &lt;sequence>
 *           &lt;element name="filter" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" />
 *         &lt;/sequence>
 *         &lt;attribute name="file" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *         &lt;attribute name="dontOverrideRegions" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *         &lt;attribute name="dontOverrideVersions" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
 *         &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
 *         &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
 *       &lt;/complexType>
 *     &lt;/element>
 *     &lt;element name="loadUsers">
 *       &lt;complexType>
 *         &lt;attribute name="file" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *         &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
 *         &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
 *       &lt;/complexType>
 *     &lt;/element>
 *     &lt;element name="commitSession">
 *       &lt;complexType>
 *         &lt;simpleContent>
 *           &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *             &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
 *             &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
 *             &lt;attribute name="description" type="{http://www.w3.org/2001/XMLSchema}string" />
 *           &lt;/extension>
 *         &lt;/simpleContent>
 *       &lt;/complexType>
 *     &lt;/element>
 *     &lt;element name="rollBackSession">
 *       &lt;complexType>
 *         &lt;simpleContent>
 *           &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *             &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
 *             &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
 *             &lt;attribute name="description" type="{http://www.w3.org/2001/XMLSchema}string" />
 *           &lt;/extension>
 *         &lt;/simpleContent>
 *       &lt;/complexType>
 *     &lt;/element>
 *     &lt;element name="scheduleVersion">
 *       &lt;complexType>
 *         &lt;simpleContent>
 *           &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *             &lt;attribute name="region" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *             &lt;attribute name="version" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *             &lt;attribute name="fromDate" use="required" type="{http://www.w3.org/2001/XMLSchema}dateTime" />
 *             &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
 *             &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
 *           &lt;/extension>
 *         &lt;/simpleContent>
 *       &lt;/complexType>
 *     &lt;/element>
 *     &lt;element name="resetVersions">
 *       &lt;complexType>
 *         &lt;simpleContent>
 *           &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *             &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
 *           &lt;/extension>
 *         &lt;/simpleContent>
 *       &lt;/complexType>
 *     &lt;/element>
 *     &lt;element name="setOnSystemErrorOnPack">
 *       &lt;complexType>
 *         &lt;simpleContent>
 *           &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *             &lt;attribute name="defaultValue" use="required" type="{}errorType" />
 *             &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
 *           &lt;/extension>
 *         &lt;/simpleContent>
 *       &lt;/complexType>
 *     &lt;/element>
 *     &lt;element name="setOnBusinessErrorOnPack">
 *       &lt;complexType>
 *         &lt;simpleContent>
 *           &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *             &lt;attribute name="defaultValue" use="required" type="{}errorType" />
 *             &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
 *           &lt;/extension>
 *         &lt;/simpleContent>
 *       &lt;/complexType>
 *     &lt;/element>
 *     &lt;element name="loadTags">
 *       &lt;complexType>
 *         &lt;attribute name="file" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *         &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
 *         &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
 *       &lt;/complexType>
 *     &lt;/element>
 *   &lt;/choice>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"checkNoActiveSessionOrCreateProfileOrSetProfile"})
@XmlRootElement(name = "mpp-pack")
public class MppPack implements Serializable {

    // Every class in this file declares the same explicit serialVersionUID, so Java serialization
    // of a pack does not depend on a compiler-computed value. Changing the number makes streams
    // written with the old number fail to deserialize. Adding a field while keeping the number
    // still lets old streams load, with the new field left null.
    private static final long serialVersionUID = 100L;

    // Each child element of mpp-pack is unmarshalled into the class mapped to its name and
    // appended to this list in document order. The list order is therefore the order in which the
    // steps appear in the file. Marshalling picks the element name from the runtime class of each
    // item, and each class is listed once, so every class corresponds to exactly one element name
    // in both directions. The schema choice allows zero or more children in any mix, so the list
    // may be empty, may repeat a step, and may hold steps in any sequence. The element type is
    // Serializable rather than a shared step type, so a reader has to dispatch on the runtime
    // class of each item to reach its attributes.
    @XmlElements({
            @XmlElement(name = "checkNoActiveSession", type = CheckNoActiveSession.class),
            @XmlElement(name = "createProfile", type = CreateProfile.class),
            @XmlElement(name = "setProfile", type = SetProfile.class),
            @XmlElement(name = "createRegion", type = CreateRegion.class),
            @XmlElement(name = "createVersion", type = CreateVersion.class),
            @XmlElement(name = "setVersion", type = SetVersion.class),
            @XmlElement(name = "loadFunctions", type = LoadFunctions.class),
            @XmlElement(name = "loadParams", type = LoadParams.class),
            @XmlElement(name = "deleteFunctions", type = DeleteFunctions.class),
            @XmlElement(name = "deleteParams", type = DeleteParams.class),
            @XmlElement(name = "multiLoadParams", type = MultiLoadParams.class),
            @XmlElement(name = "multiLoadFunctions", type = MultiLoadFunctions.class),
            @XmlElement(name = "multiLoadDomain", type = MultiLoadDomain.class),
            @XmlElement(name = "loadDomain", type = LoadDomain.class),
            @XmlElement(name = "loadSandbox", type = LoadSandbox.class),
            @XmlElement(name = "loadRolesAndRights", type = LoadRolesAndRights.class),
            @XmlElement(name = "loadRegions", type = LoadRegions.class),
            @XmlElement(name = "loadUsers", type = LoadUsers.class),
            @XmlElement(name = "commitSession", type = CommitSession.class),
            @XmlElement(name = "rollBackSession", type = RollBackSession.class),
            @XmlElement(name = "scheduleVersion", type = ScheduleVersion.class),
            @XmlElement(name = "resetVersions", type = ResetVersions.class),
            @XmlElement(name = "setOnSystemErrorOnPack", type = SetOnSystemErrorOnPack.class),
            @XmlElement(name = "setOnBusinessErrorOnPack", type = SetOnBusinessErrorOnPack.class),
            @XmlElement(name = "loadTags", type = LoadTags.class)
    })
    protected List<Serializable> checkNoActiveSessionOrCreateProfileOrSetProfile;

    /**
     * Gets the value of the checkNoActiveSessionOrCreateProfileOrSetProfile property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the checkNoActiveSessionOrCreateProfileOrSetProfile property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCheckNoActiveSessionOrCreateProfileOrSetProfile().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link MppPack.ResetVersions }
     * {@link MppPack.CreateVersion }
     * {@link MppPack.SetProfile }
     * {@link MppPack.MultiLoadFunctions }
     * {@link MppPack.LoadUsers }
     * {@link MppPack.LoadFunctions }
     * {@link MppPack.MultiLoadDomain }
     * {@link MppPack.CheckNoActiveSession }
     * {@link MppPack.SetVersion }
     * {@link MppPack.CommitSession }
     * {@link MppPack.LoadParams }
     * {@link MppPack.LoadSandbox }
     * {@link MppPack.LoadRegions }
     * {@link MppPack.DeleteFunctions }
     * {@link MppPack.SetOnBusinessErrorOnPack }
     * {@link MppPack.SetOnSystemErrorOnPack }
     * {@link MppPack.LoadDomain }
     * {@link MppPack.CreateProfile }
     * {@link MppPack.DeleteParams }
     * {@link MppPack.MultiLoadParams }
     * {@link MppPack.LoadTags }
     * {@link MppPack.LoadRolesAndRights }
     * {@link MppPack.ScheduleVersion }
     * {@link MppPack.RollBackSession }
     * {@link MppPack.CreateRegion }
     */
    public List<Serializable> getCheckNoActiveSessionOrCreateProfileOrSetProfile() {
        // With field access, JAXB binds this field directly and leaves it null when mpp-pack has
        // no children; a newly constructed pack also starts with null. Creating the list on first
        // read means callers never receive null and can add steps to an empty pack without a
        // check. A document with no steps and a pack built in code both end up with an empty list
        // here.
        if (checkNoActiveSessionOrCreateProfileOrSetProfile == null) {
            checkNoActiveSessionOrCreateProfileOrSetProfile = new ArrayList<>();
        }

        // This is the same list JAXB marshals from. Adding, removing or reordering items changes
        // the XML that is written and the order in which the steps appear. Only instances of the
        // classes mapped above have an element name, so nothing else should be added.
        return checkNoActiveSessionOrCreateProfileOrSetProfile;
    }


    /**
     * Java content class for anonymous complex type.
     * <p/>
     * The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;simpleContent>
     *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
     *       &lt;attribute name="message" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *       &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
     *       &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
     *     &lt;/extension>
     *   &lt;/simpleContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"value"})
    public static class CheckNoActiveSession implements Serializable {

        // One checkNoActiveSession step. The element has simple content: its text body goes to
        // value and its settings are attributes. propOrder names only value because XML attributes
        // carry no order. With XmlAccessType.FIELD, JAXB reads and writes the fields directly and
        // never calls the getters or setters. The defaults applied in the getters therefore never
        // reach the marshalled output. Every non-static, non-transient field is bound, so a new
        // field added to this class would also become part of the XML.
        private static final long serialVersionUID = 100L;

        // Text body of the element, kept as a plain string. It is null on a newly constructed step
        // until it is set.
        @XmlValue
        protected String value;
        // required=true marks the attribute as mandatory in the schema that JAXB generates. An
        // unmarshaller only rejects a missing attribute when it validates against a schema.
        // Without validation, a step lacking message still loads and getMessage returns null,
        // because this getter has no fallback.
        @XmlAttribute(name = "message", required = true)
        protected String message;
        // Both error policies are kept as nullable fields, and null means the attribute was
        // absent. The null is not replaced with STOP in the field. Marshalling an unchanged step
        // therefore writes no attribute and leaves the schema default to apply when the file is
        // read again.
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        /**
         * Gets the value of the value property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Gets the value of the message property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getMessage() {
            return message;
        }

        /**
         * Sets the value of the message property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setMessage(String value) {
            this.message = value;
        }

        /**
         * Gets the value of the onBusinessError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnBusinessError() {
            // An absent attribute reads as STOP, which matches the schema default, so callers
            // always get a non-null policy. The field itself stays null, which is why field-based
            // marshalling still omits the attribute.
            if (onBusinessError == null) {
                return ErrorType.STOP;
            } else {
                return onBusinessError;
            }
        }

        /**
         * Sets the value of the onBusinessError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnBusinessError(ErrorType value) {
            // Passing null restores the default: the getter reports STOP again and the attribute
            // is left out when written. Setting STOP explicitly gives the same getter result, but
            // the attribute is then written out.
            this.onBusinessError = value;
        }

        /**
         * Gets the value of the onSystemError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnSystemError() {
            // Same rule as the business-error getter: null falls back to STOP while the stored
            // field keeps null.
            if (onSystemError == null) {
                return ErrorType.STOP;
            } else {
                return onSystemError;
            }
        }

        /**
         * Sets the value of the onSystemError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnSystemError(ErrorType value) {
            // Null clears the attribute. The getter then reports STOP and marshalling omits the
            // attribute.
            this.onSystemError = value;
        }

    }


    /**
     * Java content class for anonymous complex type.
     * <p/>
     * The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;simpleContent>
     *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
     *       &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
     *       &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
     *       &lt;attribute name="description" type="{http://www.w3.org/2001/XMLSchema}string" />
     *     &lt;/extension>
     *   &lt;/simpleContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"value"})
    public static class CommitSession implements Serializable {

        // One commitSession step. It has a text body, the two error policies, and an optional
        // description. Unlike message on checkNoActiveSession, description is neither required nor
        // given a schema default, so its getter has nothing to fall back to.
        private static final long serialVersionUID = 100L;

        @XmlValue
        protected String value;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;
        // Optional, with no default. Null means the attribute was absent, and marshalling then
        // leaves it out.
        @XmlAttribute(name = "description")
        protected String description;

        /**
         * Gets the value of the value property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Gets the value of the onBusinessError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnBusinessError() {
            // Null falls back to STOP, matching the schema default. The field keeps null, so the
            // attribute is still omitted when written.
            if (onBusinessError == null) {
                return ErrorType.STOP;
            } else {
                return onBusinessError;
            }
        }

        /**
         * Sets the value of the onBusinessError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnBusinessError(ErrorType value) {
            // Null restores the default; the getter reports STOP and the attribute is not written.
            this.onBusinessError = value;
        }

        /**
         * Gets the value of the onSystemError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnSystemError() {
            // Null falls back to STOP, the same as onBusinessError.
            if (onSystemError == null) {
                return ErrorType.STOP;
            } else {
                return onSystemError;
            }
        }

        /**
         * Sets the value of the onSystemError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnSystemError(ErrorType value) {
            // Null clears the attribute back to the STOP fallback.
            this.onSystemError = value;
        }

        /**
         * Gets the value of the description property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getDescription() {
            // Returns null when the attribute was absent. There is no schema default and no
            // fallback here.
            return description;
        }

        /**
         * Sets the value of the description property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setDescription(String value) {
            this.description = value;
        }

    }


    /**
     * Java content class for anonymous complex type.
     * <p/>
     * The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;simpleContent>
     *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
     *       &lt;attribute name="code" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *       &lt;attribute name="defaultTag" type="{http://www.w3.org/2001/XMLSchema}string" default="" />
     *       &lt;attribute name="addTagAutomaticallyToNewParameters" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
     *       &lt;attribute name="addTagAutomaticallyToNewFunctions" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
     *       &lt;attribute name="useTagToFilterParameters" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
     *       &lt;attribute name="useTagToFilterFunctions" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
     *       &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
     *       &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
     *     &lt;/extension>
     *   &lt;/simpleContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"value"})
    public static class CreateProfile implements Serializable {

        // One createProfile step. Besides the required code, it carries a default tag and four
        // independent flags. Each flag is stored as a Boolean wrapper so that an absent attribute
        // stays distinguishable from an explicit false in the field.
        private static final long serialVersionUID = 100L;

        @XmlValue
        protected String value;
        // Required in the schema, but only enforced when unmarshalling validates. Otherwise
        // getCode returns null for a step that omits the attribute.
        @XmlAttribute(name = "code", required = true)
        protected String code;
        // The schema default for defaultTag is empty. The field still holds null when the
        // attribute is absent, so the attribute is omitted on marshalling; only the getter
        // substitutes the default.
        @XmlAttribute(name = "defaultTag")
        protected String defaultTag;
        // The four flags are Boolean, not boolean. A primitive field would always hold a value and
        // would always be written as an attribute, while null leaves the attribute out.
        @XmlAttribute(name = "addTagAutomaticallyToNewParameters")
        protected Boolean addTagAutomaticallyToNewParameters;
        @XmlAttribute(name = "addTagAutomaticallyToNewFunctions")
        protected Boolean addTagAutomaticallyToNewFunctions;
        @XmlAttribute(name = "useTagToFilterParameters")
        protected Boolean useTagToFilterParameters;
        @XmlAttribute(name = "useTagToFilterFunctions")
        protected Boolean useTagToFilterFunctions;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        /**
         * Gets the value of the value property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Gets the value of the code property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getCode() {
            return code;
        }

        /**
         * Sets the value of the code property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setCode(String value) {
            this.code = value;
        }

        /**
         * Gets the value of the defaultTag property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getDefaultTag() {
            // An absent defaultTag reads as an empty string instead of null, matching the schema
            // default. Through this getter, a caller cannot tell an omitted attribute from one
            // written with an empty value.
            if (defaultTag == null) {
                return "";
            } else {
                return defaultTag;
            }
        }

        /**
         * Sets the value of the defaultTag property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setDefaultTag(String value) {
            // Null clears the attribute. The getter then returns the empty default, and the
            // attribute is not written.
            this.defaultTag = value;
        }

        /**
         * Gets the value of the addTagAutomaticallyToNewParameters property.
         *
         * @return possible object is
         * {@link Boolean }
         */
        public boolean isAddTagAutomaticallyToNewParameters() {
            // Returns primitive false when the attribute is absent, matching the schema default.
            // The non-null branch unboxes a value already known to be non-null.
            if (addTagAutomaticallyToNewParameters == null) {
                return false;
            } else {
                return addTagAutomaticallyToNewParameters;
            }
        }

        /**
         * Sets the value of the addTagAutomaticallyToNewParameters property.
         *
         * @param value allowed object is
         *              {@link Boolean }
         */
        public void setAddTagAutomaticallyToNewParameters(Boolean value) {
            // The setter takes a Boolean so that null can clear the flag back to absent. The
            // getter then reports false and marshalling omits the attribute.
            this.addTagAutomaticallyToNewParameters = value;
        }

        /**
         * Gets the value of the addTagAutomaticallyToNewFunctions property.
         *
         * @return possible object is
         * {@link Boolean }
         */
        public boolean isAddTagAutomaticallyToNewFunctions() {
            // Absent reads as false, the same as the other three flags of this step.
            if (addTagAutomaticallyToNewFunctions == null) {
                return false;
            } else {
                return addTagAutomaticallyToNewFunctions;
            }
        }

        /**
         * Sets the value of the addTagAutomaticallyToNewFunctions property.
         *
         * @param value allowed object is
         *              {@link Boolean }
         */
        public void setAddTagAutomaticallyToNewFunctions(Boolean value) {
            // Null clears the flag back to absent, which reads as false.
            this.addTagAutomaticallyToNewFunctions = value;
        }

        /**
         * Gets the value of the useTagToFilterParameters property.
         *
         * @return possible object is
         * {@link Boolean }
         */
        public boolean isUseTagToFilterParameters() {
            // Absent reads as false, matching the schema default.
            if (useTagToFilterParameters == null) {
                return false;
            } else {
                return useTagToFilterParameters;
            }
        }

        /**
         * Sets the value of the useTagToFilterParameters property.
         *
         * @param value allowed object is
         *              {@link Boolean }
         */
        public void setUseTagToFilterParameters(Boolean value) {
            // Null clears the flag back to absent, which reads as false.
            this.useTagToFilterParameters = value;
        }

        /**
         * Gets the value of the useTagToFilterFunctions property.
         *
         * @return possible object is
         * {@link Boolean }
         */
        public boolean isUseTagToFilterFunctions() {
            // Absent reads as false, matching the schema default.
            if (useTagToFilterFunctions == null) {
                return false;
            } else {
                return useTagToFilterFunctions;
            }
        }

        /**
         * Sets the value of the useTagToFilterFunctions property.
         *
         * @param value allowed object is
         *              {@link Boolean }
         */
        public void setUseTagToFilterFunctions(Boolean value) {
            // Null clears the flag back to absent, which reads as false.
            this.useTagToFilterFunctions = value;
        }

        /**
         * Gets the value of the onBusinessError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnBusinessError() {
            // Null falls back to STOP; the field keeps null, so the attribute is omitted when
            // written.
            if (onBusinessError == null) {
                return ErrorType.STOP;
            } else {
                return onBusinessError;
            }
        }

        /**
         * Sets the value of the onBusinessError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * Gets the value of the onSystemError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnSystemError() {
            // Null falls back to STOP, the same as onBusinessError.
            if (onSystemError == null) {
                return ErrorType.STOP;
            } else {
                return onSystemError;
            }
        }

        /**
         * Sets the value of the onSystemError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }

    }


    /**
     * Java content class for anonymous complex type.
     * <p/>
     * The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;simpleContent>
     *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
     *       &lt;attribute name="code" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *       &lt;attribute name="initialVersionCode" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *       &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
     *       &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
     *     &lt;/extension>
     *   &lt;/simpleContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"value"})
    public static class CreateRegion implements Serializable {

        // One createRegion step. Both code and initialVersionCode are required, and neither getter
        // has a fallback. Without schema validation, either value can be null.
        private static final long serialVersionUID = 100L;

        @XmlValue
        protected String value;
        @XmlAttribute(name = "code", required = true)
        protected String code;
        // Required like code. An omitted attribute leaves this field null unless the document was
        // validated.
        @XmlAttribute(name = "initialVersionCode", required = true)
        protected String initialVersionCode;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        /**
         * Gets the value of the value property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Gets the value of the code property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getCode() {
            return code;
        }

        /**
         * Sets the value of the code property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setCode(String value) {
            this.code = value;
        }

        /**
         * Gets the value of the initialVersionCode property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getInitialVersionCode() {
            return initialVersionCode;
        }

        /**
         * Sets the value of the initialVersionCode property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setInitialVersionCode(String value) {
            this.initialVersionCode = value;
        }

        /**
         * Gets the value of the onBusinessError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnBusinessError() {
            // Null falls back to STOP, matching the schema default.
            if (onBusinessError == null) {
                return ErrorType.STOP;
            } else {
                return onBusinessError;
            }
        }

        /**
         * Sets the value of the onBusinessError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnBusinessError(ErrorType value) {
            // Null restores the STOP fallback and removes the attribute from the output.
            this.onBusinessError = value;
        }

        /**
         * Gets the value of the onSystemError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnSystemError() {
            // Null falls back to STOP, the same as onBusinessError.
            if (onSystemError == null) {
                return ErrorType.STOP;
            } else {
                return onSystemError;
            }
        }

        /**
         * Sets the value of the onSystemError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }

    }


    /**
     * Java content class for anonymous complex type.
     * <p/>
     * The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;simpleContent>
     *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
     *       &lt;attribute name="region" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *       &lt;attribute name="srcVersion" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *       &lt;attribute name="dstVersion" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *       &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
     *       &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
     *     &lt;/extension>
     *   &lt;/simpleContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"value"})
    public static class CreateVersion implements Serializable {

        // One createVersion step, naming a region and a source and destination version. The three
        // required attributes are plain strings with no fallback. Each getter returns null when
        // its attribute was missing and no validation ran. Nothing in this class checks that the
        // two versions differ.
        private static final long serialVersionUID = 100L;

        @XmlValue
        protected String value;
        // Required. The value is kept exactly as written in the file.
        @XmlAttribute(name = "region", required = true)
        protected String region;
        // srcVersion and dstVersion are separate, independent attributes. Their relation is not
        // checked in this class.
        @XmlAttribute(name = "srcVersion", required = true)
        protected String srcVersion;
        @XmlAttribute(name = "dstVersion", required = true)
        protected String dstVersion;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        /**
         * Gets the value of the value property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Gets the value of the region property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getRegion() {
            return region;
        }

        /**
         * Sets the value of the region property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setRegion(String value) {
            this.region = value;
        }

        /**
         * Gets the value of the srcVersion property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getSrcVersion() {
            return srcVersion;
        }

        /**
         * Sets the value of the srcVersion property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setSrcVersion(String value) {
            this.srcVersion = value;
        }

        /**
         * Gets the value of the dstVersion property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getDstVersion() {
            return dstVersion;
        }

        /**
         * Sets the value of the dstVersion property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setDstVersion(String value) {
            this.dstVersion = value;
        }

        /**
         * Gets the value of the onBusinessError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnBusinessError() {
            // Null falls back to STOP, matching the schema default.
            if (onBusinessError == null) {
                return ErrorType.STOP;
            } else {
                return onBusinessError;
            }
        }

        /**
         * Sets the value of the onBusinessError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * Gets the value of the onSystemError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnSystemError() {
            // Null falls back to STOP, the same as onBusinessError.
            if (onSystemError == null) {
                return ErrorType.STOP;
            } else {
                return onSystemError;
            }
        }

        /**
         * Sets the value of the onSystemError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }

    }


    /**
     * Java content class for anonymous complex type.
     * <p/>
     * The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;sequence>
     *     &lt;element name="filter" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" />
     *   &lt;/sequence>
     *   &lt;attribute name="file" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *   &lt;attribute name="leftSelected" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
     *   &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
     *   &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"filter"})
    public static class DeleteFunctions implements Serializable {

        // One deleteFunctions step. Unlike the steps with a text body, this element has element
        // content: an optional filter child plus attributes. propOrder lists only filter because
        // it is the one child element.
        private static final long serialVersionUID = 100L;

        // This field has no annotation, but field access still binds it as a child element named
        // filter, taken from the field name. Renaming the field changes the expected element name.
        // Because minOccurs is 0, the field is null when the child is absent.
        protected String filter;
        // Required. Without schema validation, a missing attribute leaves this null.
        @XmlAttribute(name = "file", required = true)
        protected String file;
        // Boolean wrapper, so an absent attribute is left out on marshalling instead of being
        // written as false.
        @XmlAttribute(name = "leftSelected")
        protected Boolean leftSelected;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        /**
         * Gets the value of the filter property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getFilter() {
            return filter;
        }

        /**
         * Sets the value of the filter property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setFilter(String value) {
            this.filter = value;
        }

        /**
         * Gets the value of the file property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getFile() {
            return file;
        }

        /**
         * Sets the value of the file property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setFile(String value) {
            this.file = value;
        }

        /**
         * Gets the value of the leftSelected property.
         *
         * @return possible object is
         * {@link Boolean }
         */
        public boolean isLeftSelected() {
            // Absent reads as false, matching the schema default.
            if (leftSelected == null) {
                return false;
            } else {
                return leftSelected;
            }
        }

        /**
         * Sets the value of the leftSelected property.
         *
         * @param value allowed object is
         *              {@link Boolean }
         */
        public void setLeftSelected(Boolean value) {
            // Null clears the attribute back to absent, which reads as false.
            this.leftSelected = value;
        }

        /**
         * Gets the value of the onBusinessError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnBusinessError() {
            // Null falls back to STOP, matching the schema default.
            if (onBusinessError == null) {
                return ErrorType.STOP;
            } else {
                return onBusinessError;
            }
        }

        /**
         * Sets the value of the onBusinessError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * Gets the value of the onSystemError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnSystemError() {
            // Null falls back to STOP, the same as onBusinessError.
            if (onSystemError == null) {
                return ErrorType.STOP;
            } else {
                return onSystemError;
            }
        }

        /**
         * Sets the value of the onSystemError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }

    }


    /**
     * Java content class for anonymous complex type.
     * <p/>
     * The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;sequence>
     *     &lt;element name="filter" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" />
     *   &lt;/sequence>
     *   &lt;attribute name="file" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *   &lt;attribute name="leftSelected" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
     *   &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
     *   &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"filter"})
    public static class DeleteParams implements Serializable {

        // One deleteParams step, with the same shape as deleteFunctions. The two are separate
        // classes because marshalling picks the element name from the runtime class. Merging them
        // would lose the distinction between the two elements.
        private static final long serialVersionUID = 100L;

        // Bound by field access as the optional filter child element. It is null when the child is
        // absent.
        protected String filter;
        @XmlAttribute(name = "file", required = true)
        protected String file;
        @XmlAttribute(name = "leftSelected")
        protected Boolean leftSelected;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        /**
         * Gets the value of the filter property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getFilter() {
            return filter;
        }

        /**
         * Sets the value of the filter property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setFilter(String value) {
            this.filter = value;
        }

        /**
         * Gets the value of the file property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getFile() {
            return file;
        }

        /**
         * Sets the value of the file property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setFile(String value) {
            this.file = value;
        }

        /**
         * Gets the value of the leftSelected property.
         *
         * @return possible object is
         * {@link Boolean }
         */
        public boolean isLeftSelected() {
            // Absent reads as false, matching the schema default.
            if (leftSelected == null) {
                return false;
            } else {
                return leftSelected;
            }
        }

        /**
         * Sets the value of the leftSelected property.
         *
         * @param value allowed object is
         *              {@link Boolean }
         */
        public void setLeftSelected(Boolean value) {
            this.leftSelected = value;
        }

        /**
         * Gets the value of the onBusinessError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnBusinessError() {
            // Null falls back to STOP, matching the schema default.
            if (onBusinessError == null) {
                return ErrorType.STOP;
            } else {
                return onBusinessError;
            }
        }

        /**
         * Sets the value of the onBusinessError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * Gets the value of the onSystemError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnSystemError() {
            // Null falls back to STOP, the same as onBusinessError.
            if (onSystemError == null) {
                return ErrorType.STOP;
            } else {
                return onSystemError;
            }
        }

        /**
         * Sets the value of the onSystemError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }

    }


    /**
     * Java content class for anonymous complex type.
     * <p/>
     * The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;sequence>
     *     &lt;element name="filter" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" />
     *   &lt;/sequence>
     *   &lt;attribute name="file" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *   &lt;attribute name="removeNotInFile" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
     *   &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
     *   &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"filter"})
    public static class LoadDomain implements Serializable {

        // One loadDomain step. It has a required file attribute, an optional filter child and a
        // removeNotInFile flag that defaults to false.
        private static final long serialVersionUID = 100L;

        // Bound as the optional filter child element. It is null when the child is absent.
        protected String filter;
        @XmlAttribute(name = "file", required = true)
        protected String file;
        // Boolean wrapper, so the attribute is only written when it has been set.
        @XmlAttribute(name = "removeNotInFile")
        protected Boolean removeNotInFile;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        /**
         * Gets the value of the filter property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getFilter() {
            return filter;
        }

        /**
         * Sets the value of the filter property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setFilter(String value) {
            this.filter = value;
        }

        /**
         * Gets the value of the file property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getFile() {
            return file;
        }

        /**
         * Sets the value of the file property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setFile(String value) {
            this.file = value;
        }

        /**
         * Gets the value of the removeNotInFile property.
         *
         * @return possible object is
         * {@link Boolean }
         */
        public boolean isRemoveNotInFile() {
            // Absent reads as false, matching the schema default.
            if (removeNotInFile == null) {
                return false;
            } else {
                return removeNotInFile;
            }
        }

        /**
         * Sets the value of the removeNotInFile property.
         *
         * @param value allowed object is
         *              {@link Boolean }
         */
        public void setRemoveNotInFile(Boolean value) {
            // Null clears the flag back to absent, which reads as false.
            this.removeNotInFile = value;
        }

        /**
         * Gets the value of the onBusinessError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnBusinessError() {
            // Null falls back to STOP, matching the schema default.
            if (onBusinessError == null) {
                return ErrorType.STOP;
            } else {
                return onBusinessError;
            }
        }

        /**
         * Sets the value of the onBusinessError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * Gets the value of the onSystemError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnSystemError() {
            // Null falls back to STOP, the same as onBusinessError.
            if (onSystemError == null) {
                return ErrorType.STOP;
            } else {
                return onSystemError;
            }
        }

        /**
         * Sets the value of the onSystemError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }

    }


    /**
     * Java content class for anonymous complex type.
     * <p/>
     * The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;sequence>
     *     &lt;element name="filter" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" />
     *   &lt;/sequence>
     *   &lt;attribute name="file" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *   &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
     *   &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"filter"})
    public static class LoadFunctions implements Serializable {

        // One loadFunctions step. It has a required file attribute and an optional filter child,
        // and no flags.
        private static final long serialVersionUID = 100L;

        // Bound as the optional filter child element. It is null when the child is absent.
        protected String filter;
        // Required. Without schema validation, a missing attribute leaves this null.
        @XmlAttribute(name = "file", required = true)
        protected String file;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        /**
         * Gets the value of the filter property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getFilter() {
            return filter;
        }

        /**
         * Sets the value of the filter property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setFilter(String value) {
            this.filter = value;
        }

        /**
         * Gets the value of the file property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getFile() {
            return file;
        }

        /**
         * Sets the value of the file property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setFile(String value) {
            this.file = value;
        }

        /**
         * Gets the value of the onBusinessError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnBusinessError() {
            // Null falls back to STOP, matching the schema default.
            if (onBusinessError == null) {
                return ErrorType.STOP;
            } else {
                return onBusinessError;
            }
        }

        /**
         * Sets the value of the onBusinessError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * Gets the value of the onSystemError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnSystemError() {
            // Null falls back to STOP, the same as onBusinessError.
            if (onSystemError == null) {
                return ErrorType.STOP;
            } else {
                return onSystemError;
            }
        }

        /**
         * Sets the value of the onSystemError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }

    }


    /**
     * Java content class for anonymous complex type.
     * <p/>
     * The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;sequence>
     *     &lt;element name="filter" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" />
     *   &lt;/sequence>
     *   &lt;attribute name="file" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *   &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
     *   &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"filter"})
    public static class LoadParams implements Serializable {

        // One loadParams step, with the same shape as loadFunctions and kept as a separate class
        // so that each maps to its own element name.
        private static final long serialVersionUID = 100L;

        // Bound as the optional filter child element. It is null when the child is absent.
        protected String filter;
        @XmlAttribute(name = "file", required = true)
        protected String file;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        /**
         * Gets the value of the filter property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getFilter() {
            return filter;
        }

        /**
         * Sets the value of the filter property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setFilter(String value) {
            this.filter = value;
        }

        /**
         * Gets the value of the file property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getFile() {
            return file;
        }

        /**
         * Sets the value of the file property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setFile(String value) {
            this.file = value;
        }

        /**
         * Gets the value of the onBusinessError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnBusinessError() {
            // Null falls back to STOP, matching the schema default.
            if (onBusinessError == null) {
                return ErrorType.STOP;
            } else {
                return onBusinessError;
            }
        }

        /**
         * Sets the value of the onBusinessError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * Gets the value of the onSystemError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnSystemError() {
            // Null falls back to STOP, the same as onBusinessError.
            if (onSystemError == null) {
                return ErrorType.STOP;
            } else {
                return onSystemError;
            }
        }

        /**
         * Sets the value of the onSystemError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }

    }


    /**
     * Java content class for anonymous complex type.
     * <p/>
     * The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;sequence>
     *     &lt;element name="filter" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" />
     *   &lt;/sequence>
     *   &lt;attribute name="file" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *   &lt;attribute name="dontOverrideRegions" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
     *   &lt;attribute name="dontOverrideVersions" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
     *   &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
     *   &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"filter"})
    public static class LoadRegions implements Serializable {

        // One loadRegions step. It has a required file attribute, an optional filter child and two
        // independent flags, both defaulting to false.
        private static final long serialVersionUID = 100L;

        // Bound as the optional filter child element. It is null when the child is absent.
        protected String filter;
        @XmlAttribute(name = "file", required = true)
        protected String file;
        // The two override flags are separate Boolean wrappers. Setting one does not affect the
        // other, and each is omitted when null.
        @XmlAttribute(name = "dontOverrideRegions")
        protected Boolean dontOverrideRegions;
        @XmlAttribute(name = "dontOverrideVersions")
        protected Boolean dontOverrideVersions;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        /**
         * Gets the value of the filter property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getFilter() {
            return filter;
        }

        /**
         * Sets the value of the filter property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setFilter(String value) {
            this.filter = value;
        }

        /**
         * Gets the value of the file property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getFile() {
            return file;
        }

        /**
         * Sets the value of the file property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setFile(String value) {
            this.file = value;
        }

        /**
         * Gets the value of the dontOverrideRegions property.
         *
         * @return possible object is
         * {@link Boolean }
         */
        public boolean isDontOverrideRegions() {
            // Absent reads as false, matching the schema default.
            if (dontOverrideRegions == null) {
                return false;
            } else {
                return dontOverrideRegions;
            }
        }

        /**
         * Sets the value of the dontOverrideRegions property.
         *
         * @param value allowed object is
         *              {@link Boolean }
         */
        public void setDontOverrideRegions(Boolean value) {
            this.dontOverrideRegions = value;
        }

        /**
         * Gets the value of the dontOverrideVersions property.
         *
         * @return possible object is
         * {@link Boolean }
         */
        public boolean isDontOverrideVersions() {
            // Absent reads as false, independent of dontOverrideRegions.
            if (dontOverrideVersions == null) {
                return false;
            } else {
                return dontOverrideVersions;
            }
        }

        /**
         * Sets the value of the dontOverrideVersions property.
         *
         * @param value allowed object is
         *              {@link Boolean }
         */
        public void setDontOverrideVersions(Boolean value) {
            this.dontOverrideVersions = value;
        }

        /**
         * Gets the value of the onBusinessError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnBusinessError() {
            // Null falls back to STOP, matching the schema default.
            if (onBusinessError == null) {
                return ErrorType.STOP;
            } else {
                return onBusinessError;
            }
        }

        /**
         * Sets the value of the onBusinessError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * Gets the value of the onSystemError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnSystemError() {
            // Null falls back to STOP, the same as onBusinessError.
            if (onSystemError == null) {
                return ErrorType.STOP;
            } else {
                return onSystemError;
            }
        }

        /**
         * Sets the value of the onSystemError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }

    }


    /**
     * Java content class for anonymous complex type.
     * <p/>
     * The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;attribute name="file" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *   &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
     *   &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class LoadRolesAndRights implements Serializable {

        /**
         * One loadRolesAndRights step. It has no propOrder because it has neither a child element
         * nor a text body, only attributes.
         */
        private static final long serialVersionUID = 100L;

        /**
         * Required. Without schema validation, a missing attribute leaves this null.
         */
        @XmlAttribute(name = "file", required = true)
        protected String file;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        /**
         * Gets the value of the file property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getFile() {
            return file;
        }

        /**
         * Sets the value of the file property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setFile(String value) {
            this.file = value;
        }

        /**
         * Gets the value of the onBusinessError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnBusinessError() {
            // Null falls back to STOP, matching the schema default.
            if (onBusinessError == null) {
                return ErrorType.STOP;
            } else {
                return onBusinessError;
            }
        }

        /**
         * Sets the value of the onBusinessError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * Gets the value of the onSystemError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnSystemError() {
            // Null falls back to STOP, the same as onBusinessError.
            if (onSystemError == null) {
                return ErrorType.STOP;
            } else {
                return onSystemError;
            }
        }

        /**
         * Sets the value of the onSystemError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }

    }


    /**
     * Java content class for anonymous complex type.
     * <p/>
     * The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;sequence>
     *     &lt;element name="filter" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" />
     *   &lt;/sequence>
     *   &lt;attribute name="file" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *   &lt;attribute name="removeNotInFile" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
     *   &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
     *   &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"filter"})
    public static class LoadSandbox implements Serializable {

        // One loadSandbox step, with the same attributes as loadDomain: file, an optional filter
        // child and removeNotInFile.
        private static final long serialVersionUID = 100L;

        // Bound as the optional filter child element. It is null when the child is absent.
        protected String filter;
        @XmlAttribute(name = "file", required = true)
        protected String file;
        @XmlAttribute(name = "removeNotInFile")
        protected Boolean removeNotInFile;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        /**
         * Gets the value of the filter property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getFilter() {
            return filter;
        }

        /**
         * Sets the value of the filter property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setFilter(String value) {
            this.filter = value;
        }

        /**
         * Gets the value of the file property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getFile() {
            return file;
        }

        /**
         * Sets the value of the file property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setFile(String value) {
            this.file = value;
        }

        /**
         * Gets the value of the removeNotInFile property.
         *
         * @return possible object is
         * {@link Boolean }
         */
        public boolean isRemoveNotInFile() {
            // Absent reads as false, matching the schema default.
            if (removeNotInFile == null) {
                return false;
            } else {
                return removeNotInFile;
            }
        }

        /**
         * Sets the value of the removeNotInFile property.
         *
         * @param value allowed object is
         *              {@link Boolean }
         */
        public void setRemoveNotInFile(Boolean value) {
            this.removeNotInFile = value;
        }

        /**
         * Gets the value of the onBusinessError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnBusinessError() {
            // Null falls back to STOP, matching the schema default.
            if (onBusinessError == null) {
                return ErrorType.STOP;
            } else {
                return onBusinessError;
            }
        }

        /**
         * Sets the value of the onBusinessError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * Gets the value of the onSystemError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnSystemError() {
            // Null falls back to STOP, the same as onBusinessError.
            if (onSystemError == null) {
                return ErrorType.STOP;
            } else {
                return onSystemError;
            }
        }

        /**
         * Sets the value of the onSystemError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }

    }


    /**
     * Java content class for anonymous complex type.
     * <p/>
     * The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;attribute name="file" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *   &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
     *   &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class LoadTags implements Serializable {

        /**
         * One loadTags step. It has attributes only, with no child element and no text body.
         */
        private static final long serialVersionUID = 100L;

        /**
         * Required. Without schema validation, a missing attribute leaves this null.
         */
        @XmlAttribute(name = "file", required = true)
        protected String file;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        /**
         * Gets the value of the file property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getFile() {
            return file;
        }

        /**
         * Sets the value of the file property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setFile(String value) {
            this.file = value;
        }

        /**
         * Gets the value of the onBusinessError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnBusinessError() {
            // Null falls back to STOP, matching the schema default.
            if (onBusinessError == null) {
                return ErrorType.STOP;
            } else {
                return onBusinessError;
            }
        }

        /**
         * Sets the value of the onBusinessError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * Gets the value of the onSystemError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnSystemError() {
            // Null falls back to STOP, the same as onBusinessError.
            if (onSystemError == null) {
                return ErrorType.STOP;
            } else {
                return onSystemError;
            }
        }

        /**
         * Sets the value of the onSystemError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }

    }


    /**
     * Java content class for anonymous complex type.
     * <p/>
     * The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;attribute name="file" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *   &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
     *   &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class LoadUsers implements Serializable {

        /**
         * One loadUsers step. It has attributes only, with the same shape as loadTags.
         */
        private static final long serialVersionUID = 100L;

        @XmlAttribute(name = "file", required = true)
        protected String file;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        /**
         * Gets the value of the file property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getFile() {
            return file;
        }

        /**
         * Sets the value of the file property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setFile(String value) {
            this.file = value;
        }

        /**
         * Gets the value of the onBusinessError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnBusinessError() {
            // Null falls back to STOP, matching the schema default.
            if (onBusinessError == null) {
                return ErrorType.STOP;
            } else {
                return onBusinessError;
            }
        }

        /**
         * Sets the value of the onBusinessError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * Gets the value of the onSystemError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnSystemError() {
            // Null falls back to STOP, the same as onBusinessError.
            if (onSystemError == null) {
                return ErrorType.STOP;
            } else {
                return onSystemError;
            }
        }

        /**
         * Sets the value of the onSystemError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }

    }


    /**
     * Java content class for anonymous complex type.
     * <p/>
     * The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;sequence>
     *     &lt;element name="filter" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" />
     *   &lt;/sequence>
     *   &lt;attribute name="removeNotInFile" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" />
     *   &lt;attribute name="files" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *   &lt;attribute name="region" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *   &lt;attribute name="versions" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *   &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
     *   &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"filter"})
    public static class MultiLoadDomain implements Serializable {

        // One multiLoadDomain step. files, region and versions are each a single attribute string.
        // Any list syntax inside files or versions is kept as raw text and is not split by this
        // class.
        private static final long serialVersionUID = 100L;

        // Bound as the optional filter child element. It is null when the child is absent.
        protected String filter;
        // This field is declared before the required attributes, but XML attributes carry no
        // order, so the declaration order does not affect the output.
        @XmlAttribute(name = "removeNotInFile")
        protected Boolean removeNotInFile;
        // Required raw text, kept exactly as written.
        @XmlAttribute(name = "files", required = true)
        protected String files;
        @XmlAttribute(name = "region", required = true)
        protected String region;
        @XmlAttribute(name = "versions", required = true)
        protected String versions;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        /**
         * Gets the value of the filter property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getFilter() {
            return filter;
        }

        /**
         * Sets the value of the filter property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setFilter(String value) {
            this.filter = value;
        }

        /**
         * Gets the value of the removeNotInFile property.
         *
         * @return possible object is
         * {@link Boolean }
         */
        public boolean isRemoveNotInFile() {
            // Absent reads as false, matching the schema default.
            if (removeNotInFile == null) {
                return false;
            } else {
                return removeNotInFile;
            }
        }

        /**
         * Sets the value of the removeNotInFile property.
         *
         * @param value allowed object is
         *              {@link Boolean }
         */
        public void setRemoveNotInFile(Boolean value) {
            this.removeNotInFile = value;
        }

        /**
         * Gets the value of the files property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getFiles() {
            return files;
        }

        /**
         * Sets the value of the files property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setFiles(String value) {
            this.files = value;
        }

        /**
         * Gets the value of the region property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getRegion() {
            return region;
        }

        /**
         * Sets the value of the region property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setRegion(String value) {
            this.region = value;
        }

        /**
         * Gets the value of the versions property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getVersions() {
            return versions;
        }

        /**
         * Sets the value of the versions property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setVersions(String value) {
            this.versions = value;
        }

        /**
         * Gets the value of the onBusinessError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnBusinessError() {
            // Null falls back to STOP, matching the schema default.
            if (onBusinessError == null) {
                return ErrorType.STOP;
            } else {
                return onBusinessError;
            }
        }

        /**
         * Sets the value of the onBusinessError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * Gets the value of the onSystemError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnSystemError() {
            // Null falls back to STOP, the same as onBusinessError.
            if (onSystemError == null) {
                return ErrorType.STOP;
            } else {
                return onSystemError;
            }
        }

        /**
         * Sets the value of the onSystemError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }

    }


    /**
     * Java content class for anonymous complex type.
     * <p/>
     * The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;sequence>
     *     &lt;element name="filter" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" />
     *   &lt;/sequence>
     *   &lt;attribute name="files" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *   &lt;attribute name="region" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *   &lt;attribute name="versions" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *   &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
     *   &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"filter"})
    public static class MultiLoadFunctions implements Serializable {

        // One multiLoadFunctions step. It has the same attributes as multiLoadDomain except
        // removeNotInFile.
        private static final long serialVersionUID = 100L;

        // Bound as the optional filter child element. It is null when the child is absent.
        protected String filter;
        // Required raw text. Its contents are not split or checked here.
        @XmlAttribute(name = "files", required = true)
        protected String files;
        @XmlAttribute(name = "region", required = true)
        protected String region;
        @XmlAttribute(name = "versions", required = true)
        protected String versions;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        /**
         * Gets the value of the filter property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getFilter() {
            return filter;
        }

        /**
         * Sets the value of the filter property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setFilter(String value) {
            this.filter = value;
        }

        /**
         * Gets the value of the files property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getFiles() {
            return files;
        }

        /**
         * Sets the value of the files property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setFiles(String value) {
            this.files = value;
        }

        /**
         * Gets the value of the region property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getRegion() {
            return region;
        }

        /**
         * Sets the value of the region property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setRegion(String value) {
            this.region = value;
        }

        /**
         * Gets the value of the versions property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getVersions() {
            return versions;
        }

        /**
         * Sets the value of the versions property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setVersions(String value) {
            this.versions = value;
        }

        /**
         * Gets the value of the onBusinessError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnBusinessError() {
            // Null falls back to STOP, matching the schema default.
            if (onBusinessError == null) {
                return ErrorType.STOP;
            } else {
                return onBusinessError;
            }
        }

        /**
         * Sets the value of the onBusinessError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * Gets the value of the onSystemError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnSystemError() {
            // Null falls back to STOP, the same as onBusinessError.
            if (onSystemError == null) {
                return ErrorType.STOP;
            } else {
                return onSystemError;
            }
        }

        /**
         * Sets the value of the onSystemError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }

    }


    /**
     * Java content class for anonymous complex type.
     * <p/>
     * The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;sequence>
     *     &lt;element name="filter" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0" />
     *   &lt;/sequence>
     *   &lt;attribute name="files" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *   &lt;attribute name="region" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *   &lt;attribute name="versions" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *   &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
     *   &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"filter"})
    public static class MultiLoadParams implements Serializable {

        // One multiLoadParams step, with the same shape as multiLoadFunctions and kept as a
        // separate class so that each maps to its own element name.
        private static final long serialVersionUID = 100L;

        // Bound as the optional filter child element. It is null when the child is absent.
        protected String filter;
        @XmlAttribute(name = "files", required = true)
        protected String files;
        @XmlAttribute(name = "region", required = true)
        protected String region;
        @XmlAttribute(name = "versions", required = true)
        protected String versions;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        /**
         * Gets the value of the filter property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getFilter() {
            return filter;
        }

        /**
         * Sets the value of the filter property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setFilter(String value) {
            this.filter = value;
        }

        /**
         * Gets the value of the files property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getFiles() {
            return files;
        }

        /**
         * Sets the value of the files property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setFiles(String value) {
            this.files = value;
        }

        /**
         * Gets the value of the region property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getRegion() {
            return region;
        }

        /**
         * Sets the value of the region property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setRegion(String value) {
            this.region = value;
        }

        /**
         * Gets the value of the versions property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getVersions() {
            return versions;
        }

        /**
         * Sets the value of the versions property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setVersions(String value) {
            this.versions = value;
        }

        /**
         * Gets the value of the onBusinessError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnBusinessError() {
            // Null falls back to STOP, matching the schema default.
            if (onBusinessError == null) {
                return ErrorType.STOP;
            } else {
                return onBusinessError;
            }
        }

        /**
         * Sets the value of the onBusinessError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * Gets the value of the onSystemError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnSystemError() {
            // Null falls back to STOP, the same as onBusinessError.
            if (onSystemError == null) {
                return ErrorType.STOP;
            } else {
                return onSystemError;
            }
        }

        /**
         * Sets the value of the onSystemError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }

    }


    /**
     * Java content class for anonymous complex type.
     * <p/>
     * The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;simpleContent>
     *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
     *       &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
     *     &lt;/extension>
     *   &lt;/simpleContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"value"})
    public static class ResetVersions implements Serializable {

        // One resetVersions step. It has only onSystemError: there is no onBusinessError attribute
        // or getter. Code that reads the business policy from every step cannot treat this class
        // like the others.
        private static final long serialVersionUID = 100L;

        @XmlValue
        protected String value;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        /**
         * Gets the value of the value property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Gets the value of the onSystemError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnSystemError() {
            // Null falls back to STOP, matching the schema default.
            if (onSystemError == null) {
                return ErrorType.STOP;
            } else {
                return onSystemError;
            }
        }

        /**
         * Sets the value of the onSystemError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }

    }


    /**
     * Java content class for anonymous complex type.
     * <p/>
     * The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;simpleContent>
     *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
     *       &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
     *       &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
     *       &lt;attribute name="description" type="{http://www.w3.org/2001/XMLSchema}string" />
     *     &lt;/extension>
     *   &lt;/simpleContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"value"})
    public static class RollBackSession implements Serializable {

        // One rollBackSession step, with the same attributes as commitSession, including the
        // optional description without a default.
        private static final long serialVersionUID = 100L;

        @XmlValue
        protected String value;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;
        // Optional, with no default. Null means the attribute was absent.
        @XmlAttribute(name = "description")
        protected String description;

        /**
         * Gets the value of the value property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Gets the value of the onBusinessError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnBusinessError() {
            // Null falls back to STOP, matching the schema default.
            if (onBusinessError == null) {
                return ErrorType.STOP;
            } else {
                return onBusinessError;
            }
        }

        /**
         * Sets the value of the onBusinessError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * Gets the value of the onSystemError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnSystemError() {
            // Null falls back to STOP, the same as onBusinessError.
            if (onSystemError == null) {
                return ErrorType.STOP;
            } else {
                return onSystemError;
            }
        }

        /**
         * Sets the value of the onSystemError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }

        /**
         * Gets the value of the description property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getDescription() {
            return description;
        }

        /**
         * Sets the value of the description property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setDescription(String value) {
            this.description = value;
        }

    }


    /**
     * Java content class for anonymous complex type.
     * <p/>
     * The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;simpleContent>
     *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
     *       &lt;attribute name="region" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *       &lt;attribute name="version" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *       &lt;attribute name="fromDate" use="required" type="{http://www.w3.org/2001/XMLSchema}dateTime" />
     *       &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
     *       &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
     *     &lt;/extension>
     *   &lt;/simpleContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"value"})
    public static class ScheduleVersion implements Serializable {

        // One scheduleVersion step. region, version and fromDate are all required, and none of
        // their getters has a fallback.
        private static final long serialVersionUID = 100L;

        @XmlValue
        protected String value;
        @XmlAttribute(name = "region", required = true)
        protected String region;
        @XmlAttribute(name = "version", required = true)
        protected String version;
        // Bound as xs:dateTime. The timezone is kept as parsed: a fromDate written without an
        // offset gives a calendar whose timezone is undefined. Converting that calendar to a point
        // in time then depends on the zone the caller applies.
        @XmlAttribute(name = "fromDate", required = true)
        @XmlSchemaType(name = "dateTime")
        protected XMLGregorianCalendar fromDate;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        /**
         * Gets the value of the value property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Gets the value of the region property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getRegion() {
            return region;
        }

        /**
         * Sets the value of the region property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setRegion(String value) {
            this.region = value;
        }

        /**
         * Gets the value of the version property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getVersion() {
            return version;
        }

        /**
         * Sets the value of the version property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setVersion(String value) {
            this.version = value;
        }

        /**
         * Gets the value of the fromDate property.
         *
         * @return possible object is
         * {@link XMLGregorianCalendar }
         */
        public XMLGregorianCalendar getFromDate() {
            // Returns the stored calendar itself rather than a copy. XMLGregorianCalendar is
            // mutable, so changing the returned object changes this step. The value is null when
            // the attribute was missing and no validation ran.
            return fromDate;
        }

        /**
         * Sets the value of the fromDate property.
         *
         * @param value allowed object is
         *              {@link XMLGregorianCalendar }
         */
        public void setFromDate(XMLGregorianCalendar value) {
            // Stores the given calendar by reference. Later changes to that object show up in this
            // step.
            this.fromDate = value;
        }

        /**
         * Gets the value of the onBusinessError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnBusinessError() {
            // Null falls back to STOP, matching the schema default.
            if (onBusinessError == null) {
                return ErrorType.STOP;
            } else {
                return onBusinessError;
            }
        }

        /**
         * Sets the value of the onBusinessError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * Gets the value of the onSystemError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnSystemError() {
            // Null falls back to STOP, the same as onBusinessError.
            if (onSystemError == null) {
                return ErrorType.STOP;
            } else {
                return onSystemError;
            }
        }

        /**
         * Sets the value of the onSystemError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }

    }


    /**
     * Java content class for anonymous complex type.
     * <p/>
     * The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;simpleContent>
     *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
     *       &lt;attribute name="defaultValue" use="required" type="{}errorType" />
     *       &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
     *     &lt;/extension>
     *   &lt;/simpleContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"value"})
    public static class SetOnBusinessErrorOnPack implements Serializable {

        // One setOnBusinessErrorOnPack step. It holds two ErrorType attributes: the required
        // defaultValue, which has no fallback, and onSystemError, which falls back to STOP like on
        // the other steps. There is no onBusinessError attribute on this element.
        private static final long serialVersionUID = 100L;

        @XmlValue
        protected String value;
        // Required and without a schema default. Unlike the policy attributes, it is not backed by
        // a STOP fallback.
        @XmlAttribute(name = "defaultValue", required = true)
        protected ErrorType defaultValue;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        /**
         * Gets the value of the value property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Gets the value of the defaultValue property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getDefaultValue() {
            // Returns null when the attribute was absent and the document was not validated.
            // Callers cannot assume STOP here the way they can with getOnSystemError.
            return defaultValue;
        }

        /**
         * Sets the value of the defaultValue property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setDefaultValue(ErrorType value) {
            this.defaultValue = value;
        }

        /**
         * Gets the value of the onSystemError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnSystemError() {
            // Null falls back to STOP, matching the schema default.
            if (onSystemError == null) {
                return ErrorType.STOP;
            } else {
                return onSystemError;
            }
        }

        /**
         * Sets the value of the onSystemError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }

    }


    /**
     * Java content class for anonymous complex type.
     * <p/>
     * The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;simpleContent>
     *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
     *       &lt;attribute name="defaultValue" use="required" type="{}errorType" />
     *       &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
     *     &lt;/extension>
     *   &lt;/simpleContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"value"})
    public static class SetOnSystemErrorOnPack implements Serializable {

        // One setOnSystemErrorOnPack step, with the same shape as setOnBusinessErrorOnPack. It is
        // a separate class so that each maps to its own element name.
        private static final long serialVersionUID = 100L;

        @XmlValue
        protected String value;
        // Required and without a schema default. The getter returns null when the attribute is
        // missing and no validation ran.
        @XmlAttribute(name = "defaultValue", required = true)
        protected ErrorType defaultValue;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        /**
         * Gets the value of the value property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Gets the value of the defaultValue property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getDefaultValue() {
            return defaultValue;
        }

        /**
         * Sets the value of the defaultValue property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setDefaultValue(ErrorType value) {
            this.defaultValue = value;
        }

        /**
         * Gets the value of the onSystemError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnSystemError() {
            // Null falls back to STOP. Only this attribute has a fallback; defaultValue does not.
            if (onSystemError == null) {
                return ErrorType.STOP;
            } else {
                return onSystemError;
            }
        }

        /**
         * Sets the value of the onSystemError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }

    }


    /**
     * Java content class for anonymous complex type.
     * <p/>
     * The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;simpleContent>
     *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
     *       &lt;attribute name="profile" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *       &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
     *       &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
     *     &lt;/extension>
     *   &lt;/simpleContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"value"})
    public static class SetProfile implements Serializable {

        // One setProfile step. It has a text body, a required profile attribute and the two error
        // policies.
        private static final long serialVersionUID = 100L;

        @XmlValue
        protected String value;
        // Required. Without schema validation, a missing attribute leaves this null.
        @XmlAttribute(name = "profile", required = true)
        protected String profile;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        /**
         * Gets the value of the value property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Gets the value of the profile property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getProfile() {
            return profile;
        }

        /**
         * Sets the value of the profile property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setProfile(String value) {
            this.profile = value;
        }

        /**
         * Gets the value of the onBusinessError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnBusinessError() {
            // Null falls back to STOP, matching the schema default.
            if (onBusinessError == null) {
                return ErrorType.STOP;
            } else {
                return onBusinessError;
            }
        }

        /**
         * Sets the value of the onBusinessError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * Gets the value of the onSystemError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnSystemError() {
            // Null falls back to STOP, the same as onBusinessError.
            if (onSystemError == null) {
                return ErrorType.STOP;
            } else {
                return onSystemError;
            }
        }

        /**
         * Sets the value of the onSystemError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }

    }


    /**
     * Java content class for anonymous complex type.
     * <p/>
     * The following schema fragment specifies the expected content contained within this class.
     * <p/>
     * <pre>
     * &lt;complexType>
     *   &lt;simpleContent>
     *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
     *       &lt;attribute name="region" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *       &lt;attribute name="version" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
     *       &lt;attribute name="onBusinessError" type="{}errorType" default="stop" />
     *       &lt;attribute name="onSystemError" type="{}errorType" default="stop" />
     *     &lt;/extension>
     *   &lt;/simpleContent>
     * &lt;/complexType>
     * </pre>
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"value"})
    public static class SetVersion implements Serializable {

        // One setVersion step naming a region and a version. Both are required strings with no
        // fallback in their getters.
        private static final long serialVersionUID = 100L;

        @XmlValue
        protected String value;
        // Required. Without schema validation, a missing attribute leaves this null.
        @XmlAttribute(name = "region", required = true)
        protected String region;
        @XmlAttribute(name = "version", required = true)
        protected String version;
        @XmlAttribute(name = "onBusinessError")
        protected ErrorType onBusinessError;
        @XmlAttribute(name = "onSystemError")
        protected ErrorType onSystemError;

        /**
         * Gets the value of the value property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Gets the value of the region property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getRegion() {
            return region;
        }

        /**
         * Sets the value of the region property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setRegion(String value) {
            this.region = value;
        }

        /**
         * Gets the value of the version property.
         *
         * @return possible object is
         * {@link String }
         */
        public String getVersion() {
            return version;
        }

        /**
         * Sets the value of the version property.
         *
         * @param value allowed object is
         *              {@link String }
         */
        public void setVersion(String value) {
            this.version = value;
        }

        /**
         * Gets the value of the onBusinessError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnBusinessError() {
            // Null falls back to STOP, matching the schema default.
            if (onBusinessError == null) {
                return ErrorType.STOP;
            } else {
                return onBusinessError;
            }
        }

        /**
         * Sets the value of the onBusinessError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnBusinessError(ErrorType value) {
            this.onBusinessError = value;
        }

        /**
         * Gets the value of the onSystemError property.
         *
         * @return possible object is
         * {@link ErrorType }
         */
        public ErrorType getOnSystemError() {
            // Null falls back to STOP, the same as onBusinessError.
            if (onSystemError == null) {
                return ErrorType.STOP;
            } else {
                return onSystemError;
            }
        }

        /**
         * Sets the value of the onSystemError property.
         *
         * @param value allowed object is
         *              {@link ErrorType }
         */
        public void setOnSystemError(ErrorType value) {
            this.onSystemError = value;
        }

    }

}
